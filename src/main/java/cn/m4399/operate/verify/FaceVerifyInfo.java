package cn.m4399.operate.verify;

import cn.m4399.operate.FaceVerifyOptions;

/**
 * What the face verification banner shows: its title, its content (with links) and the options
 * (the banner stays {@code options.timeout} ms).
 */
public class FaceVerifyInfo {
    public String title;
    public String content;
    public FaceVerifyOptions options = new FaceVerifyOptions();
}

/*
 * Face verification settings with the defaults set below; toString reports every field except
 * timeout.
 */
package cn.m4399.operate;

import androidx.annotation.NonNull;

/**
 * 刷脸配置
 */
public class FaceVerifyOptions {

    public String language = "WBFaceVerifyLanguage_zh_cn";
    public String color = "white";
    public boolean recordVideo = false;
    public boolean playVoice = false;
    /** How long the face verification banner stays, in ms. */
    public long timeout = 5000L;

    @NonNull
    @Override
    public String toString() {
        return "FvOptions{" +
                ", language='" + language + '\'' +
                ", color='" + color + '\'' +
                ", isRecordVideo=" + recordVideo +
                ", isPlayVoice=" + playVoice +
                '}';
    }
}

package cn.m4399.operate;

import org.json.JSONObject;

/**
 * Face verification settings from the remote config ("face_verify"): the face service's platform,
 * app id and group.
 */
public class FaceConfig {
    public int platform;
    public String appId = "";
    public String group = "";

    public void parse(JSONObject json) {
        platform = json.optInt("platform");
        appId = json.optString("appid", appId);
        group = json.optString("group", group);
    }
}

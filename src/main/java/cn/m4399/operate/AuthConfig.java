package cn.m4399.operate;

/**
 * The game's client id and secret on the one-key login server.
 */
public class AuthConfig {
    private String appId;
    private String appSecret;

    public AuthConfig setAppId(String appId) {
        this.appId = appId;
        return this;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppSecret() {
        return appSecret;
    }
}

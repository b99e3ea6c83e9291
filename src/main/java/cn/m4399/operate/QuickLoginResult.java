package cn.m4399.operate;

import androidx.annotation.NonNull;

import app.login.UserInfo;

/**
 * The session a one-key login ends with: the account's uid and the tokens of the passport exchange.
 */
public class QuickLoginResult {
    private final String uid;
    private final String accessToken;
    private final String refreshToken;
    private final boolean registered;

    private QuickLoginResult(String uid, String accessToken, String refreshToken, boolean registered) {
        this.uid = uid;
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.registered = registered;
    }

    public static QuickLoginResult from(UserInfo user) {
        return new QuickLoginResult(user.getUid(), user.getAccessToken(), user.getRefreshToken(),
                user.isRegistered());
    }

    public String getUid() {
        return uid;
    }

    /**
     * The refresh token, which the SDK's login by token sends as refresh_token.
     */
    public String getToken() {
        return refreshToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public boolean isRegistered() {
        return registered;
    }

    @NonNull
    @Override
    public String toString() {
        return "QuickLoginResult{uid='" + uid + "', registered=" + registered + '}';
    }
}

package cn.m4399.operate;

import androidx.annotation.NonNull;

import app.login.LoginSdk;

/**
 * One account bound to the phone number of a one-key login, as the passport exchange lists it.
 */
public class QuickAccount {
    private final String uid;
    private final String username;
    private final String nick;
    private final String loginTime;
    private final String avatarUrl;

    public QuickAccount(String uid, String username, String nick, String loginTime, String avatarUrl) {
        this.uid = uid;
        this.username = username;
        this.nick = nick;
        this.loginTime = loginTime;
        this.avatarUrl = avatarUrl;
    }

    /**
     * Logs in this account: the login started by the one-key SDK goes on with it.
     */
    public void login() {
        LoginSdk.getInstance().onAccountSelected(this);
    }

    public String getUid() {
        return uid;
    }

    /**
     * The nick when there is one, else the user name.
     */
    public String getName() {
        return nick == null || nick.isEmpty() ? username : nick;
    }

    public String getUsername() {
        return username;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    @NonNull
    @Override
    public String toString() {
        return "QuickAccount{uid='" + uid + "', username='" + username + "', nick='" + nick + "'}";
    }
}

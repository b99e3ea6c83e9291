/*
 * Reads the current user from DeviceManager on every call; instances hold no state, so getInstance
 * builds a new one each time and ignores its context.
 */
package app.session;

import android.content.Context;

import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.UserModel;

/**
 * The logged-in user of the SDK, as {@link UserSession} reads it.
 */
public class SessionStore {

    private SessionStore() {
    }

    public static SessionStore getInstance(Context context) {
        return new SessionStore();
    }

    public boolean isLoggedIn() {
        UserModel user = DeviceManager.getInstance().getUser();
        // A user that is present but not valid counts as logged out.
        return user != null && user.isValid();
    }

    public String getUserName() {
        UserModel user = DeviceManager.getInstance().getUser();
        return user == null ? "" : user.name;
    }
}

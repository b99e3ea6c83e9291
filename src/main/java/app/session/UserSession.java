/*
 * Static helpers that read the login state and user name from the SessionStore instance for a
 * context.
 */
package app.session;

import android.content.Context;

public class UserSession {
    public static boolean isLoggedIn(final Context ctx) {
        return SessionStore.getInstance(ctx).isLoggedIn();
    }

    public static String getUserName(final Context ctx) {
        return SessionStore.getInstance(ctx).getUserName();
    }
}

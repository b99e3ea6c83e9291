package cn.m4399.operate;

/**
 * Login statistics: a successful login is recorded here and sent with the next flush of
 * {@link AppEvents}, once the login has finished.
 */
public class Analytics {
    public static void report() {
        AppEvents.getInstance().add("login");
    }

    /**
     * A one-key login event: added to the app's events under its action, logged in full.
     */
    public static void report(StatsEvent event) {
        Logger.debug("stats: " + event);
        AppEvents.getInstance().add("onekey_" + event.getAction());
    }
}

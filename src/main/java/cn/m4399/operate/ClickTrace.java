package cn.m4399.operate;

/**
 * Records the SDK's click events (an event id, optional data) in the SDK's log; no server takes
 * them.
 */
public class ClickTrace {

    public static void track(int id) {
        track(id, null);
    }

    public static void track(int id, String data) {
        Logger.info("click trace %d: %s", id, data);
    }
}

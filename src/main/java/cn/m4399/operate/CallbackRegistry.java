package cn.m4399.operate;

import android.os.Handler;
import android.os.Looper;

/**
 * Holds the callback of a page that waits to be opened, and fires it on the main thread with
 * action 0 ("open now"). A later registration replaces an earlier one that has not fired yet.
 */
public class CallbackRegistry {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static FlowController pending;

    public static synchronized void register(FlowController callback) {
        pending = callback;
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                dispatch(0, null);
            }
        });
    }

    /**
     * Delivers the action to the pending callback, once.
     */
    public static void dispatch(int action, String data) {
        final FlowController callback;
        synchronized (CallbackRegistry.class) {
            callback = pending;
            pending = null;
        }
        if (callback != null) {
            callback.onResult(action, data);
        }
    }
}

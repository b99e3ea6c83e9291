/*
 * Checks that a committed complaint reported from another thread reaches the listener only through
 * the main looper. The bridge thread's call queues work and returns, nothing runs until the main
 * looper is idled, and then the listener runs exactly once, on the main thread.
 */
package cn.m4399.operate.extension.index;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * The complaint page reports a committed complaint from the web view's own thread; the page's
 * listener must run on the UI thread.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ComplaintsJSHandlerTest {

    @Test
    public void commitFromTheBridgeThreadReachesTheListenerOnTheUiThread() throws Exception {
        // Records the thread of each listener call, so both the call count and the calling thread
        // can be checked.
        final List<Thread> calls = new ArrayList<>();
        final ComplaintsJSHandler handler = new ComplaintsJSHandler();
        handler.setListener(new ComplaintsJSHandler.OnCommitListener() {
            @Override
            public void onCommitSuccess() {
                calls.add(Thread.currentThread());
            }
        });

        Thread bridge = new Thread(new Runnable() {
            @Override
            public void run() {
                handler.onCommitSuccess();
            }
        });
        bridge.start();
        // join ensures the bridge call has returned before the check, so zero calls here shows the
        // listener was deferred rather than run on the bridge thread.
        bridge.join();
        assertEquals(0, calls.size());

        ShadowLooper.idleMainLooper();
        assertEquals(1, calls.size());
        assertEquals(android.os.Looper.getMainLooper().getThread(), calls.get(0));
    }
}

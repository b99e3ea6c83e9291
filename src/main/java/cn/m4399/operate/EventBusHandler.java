/*
 * Events offered from any thread are queued and drained on the looper's thread within one message.
 * The active flag keeps at most one drain message pending at a time.
 */
package cn.m4399.operate;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

/**
 * Delivers queued events on its looper's thread, giving the looper back after maxMillis.
 */
final class EventBusHandler extends Handler implements EventDispatcher {
    private final NodeQueue queue = new NodeQueue();
    private final int maxMillis;
    private boolean active;

    EventBusHandler(Looper looper, int maxMillis) {
        super(looper);
        this.maxMillis = maxMillis;
    }

    @Override
    public void onEvent(Subscription subscription, BusEvent event) {
        synchronized (this) {
            queue.offer(EventPool.obtain(subscription, event));
            // Only the first event after the queue ran dry posts a message; later ones join the
            // running drain.
            if (!active) {
                active = true;
                sendMessage(obtainMessage());
            }
        }
    }

    @Override
    public void handleMessage(Message msg) {
        long started = SystemClock.uptimeMillis();
        while (true) {
            EventPool pending = queue.poll();
            if (pending == null) {
                // Polled again under the lock, so an event offered after the empty poll is not
                // stranded: onEvent saw active still true and posted nothing.
                synchronized (this) {
                    pending = queue.poll();
                    if (pending == null) {
                        active = false;
                        return;
                    }
                }
            }
            EventBus.getDefault().handleAsync(pending);
            // Once maxMillis, say 16, has passed, the drain posts a fresh message and returns,
            // letting other messages run; active stays true.
            if (SystemClock.uptimeMillis() - started >= maxMillis) {
                sendMessage(obtainMessage());
                return;
            }
        }
    }
}

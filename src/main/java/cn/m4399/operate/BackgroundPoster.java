/*
 * Serial event delivery on one executor task at a time. onEvent queues the event and starts run
 * only when no task is active, as shown by the running flag under the instance lock. run drains
 * the queue, waiting with take(1000), and clears running only after a locked poll finds nothing.
 */
package cn.m4399.operate;

/**
 * Delivers events one after another on one background thread of the bus's executor.
 */
final class BackgroundPoster implements Runnable, EventDispatcher {
    private final NodeQueue queue = new NodeQueue();
    /**
     * Guarded by this; true while a run task is active or about to start.
     */
    private boolean running;

    @Override
    public void onEvent(Subscription subscription, BusEvent event) {
        synchronized (this) {
            queue.offer(EventPool.obtain(subscription, event));
            if (!running) {
                running = true;
                EventBus.getDefault().executor.execute(this);
            }
        }
    }

    @Override
    public void run() {
        boolean exited = false;
        try {
            while (true) {
                EventPool pending = queue.take(1000);
                if (pending == null) {
                    // The second poll is under the lock, so an event offered at the same moment is
                    // either seen here or starts a new task.
                    synchronized (this) {
                        pending = queue.poll();
                        if (pending == null) {
                            running = false;
                            exited = true;
                            return;
                        }
                    }
                }
                EventBus.getDefault().handleAsync(pending);
            }
        } catch (InterruptedException e) {
            Logger.error(e);
        } finally {
            // After an interrupt, running is cleared so the next event starts a fresh task; exited
            // skips this when the normal exit already did it.
            if (!exited) {
                synchronized (this) {
                    running = false;
                }
            }
        }
    }
}

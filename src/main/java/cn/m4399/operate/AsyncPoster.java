package cn.m4399.operate;

/**
 * Delivers each event on a thread of its own from the bus's executor.
 */
final class AsyncPoster implements Runnable, EventDispatcher {
    private final NodeQueue queue = new NodeQueue();

    @Override
    public void onEvent(Subscription subscription, BusEvent event) {
        queue.offer(EventPool.obtain(subscription, event));
        EventBus.getDefault().executor.execute(this);
    }

    @Override
    public void run() {
        EventPool pending = queue.poll();
        if (pending != null) {
            EventBus.getDefault().handleAsync(pending);
        }
    }
}

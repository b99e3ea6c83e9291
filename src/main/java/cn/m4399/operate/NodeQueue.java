package cn.m4399.operate;

/**
 * <p>Description: a synchronized singly-linked queue of nodes.
 */

final class NodeQueue {
    /**
     * head and tail are either both null or both set; offer throws if it finds a head without a
     * tail.
     */
    private EventPool head;
    private EventPool tail;

    /**
     * Poll a node from the head if the list is not empty.
     *
     * @return A pickup node or null
     */
    synchronized EventPool poll() {
        EventPool current = head;

        if (current != null) {
            head = head.next;
            // When last one was polled, the queue is empty.
            if (head == null) {
                tail = null;
            }
        }
        return current;
    }

    /**
     * Poll a node, the same as {@link #poll()} if the list is not empty, otherwise blocking for
     * any node offered in time out.
     *
     * @param timeout The time(ms) wait for a new item to be offered.
     * @return A pickup node or null
     * @throws InterruptedException Interrupted in 'wait' state.
     */
    synchronized EventPool take(int timeout) throws InterruptedException {
        // Waits at most once. A wakeup with no item still returns null from poll, and a timeout of
        // 0 waits until notified.
        if (head == null) {
            wait(timeout);
        }
        return poll();
    }

    /**
     * Enqueue a node at the tail if it's not null.
     *
     * @param item A node to be enqueued.
     */
    synchronized void offer(EventPool item) {
        if (item == null) {
            throw new NullPointerException("null cannot be enqueued");
        }
        if (tail != null) {
            tail.next = item;
            tail = item;
        } else if (head == null) { // Empty
            tail = item;
            head = item;
        } else {
            throw new IllegalStateException("Head present, but no tail");
        }
        // Wakes every waiting take(); only the first to poll gets this item, and the others may
        // get null.
        notifyAll();
    }
}

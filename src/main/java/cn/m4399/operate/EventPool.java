/*
 * Reuses holder objects that pair a BusEvent with its Subscription. obtain takes the last entry
 * from a shared static list, or allocates a new one when the list is empty. recycle clears an
 * entry and returns it to the list. Both methods lock the list, so they can be called from any
 * thread. A caller must stop using an entry once it has recycled it.
 */
package cn.m4399.operate;

import java.util.ArrayList;
import java.util.List;

/**
 * Pool of recycled entries, holding a payload and its handler.
 */
final class EventPool {
    BusEvent payload;
    Subscription handler;
    /**
     * next is cleared on both obtain and recycle, so a reused entry never carries a link from its
     * previous use.
     */
    EventPool next;
    private static final List<EventPool> pool = new ArrayList<>();

    static EventPool obtain(Subscription handler, BusEvent payload) {
        synchronized (pool) {
            int size;
            if ((size = pool.size()) > 0) {
                // Taking the entry from the end makes removal constant time on the ArrayList.
                EventPool pooled = pool.remove(size - 1);
                pooled.payload = payload;
                pooled.handler = handler;
                pooled.next = null;

                return pooled;
            }
        }

        return new EventPool(payload, handler);
    }

    static void recycle(EventPool pooled) {
        // References are dropped before pooling, so a pooled entry does not keep its old event or
        // handler reachable.
        pooled.payload = null;
        pooled.handler = null;
        pooled.next = null;
        synchronized (pool) {
            // Don't let the pool grow indefinitely
            if (pool.size() < 10000) {
                // An entry offered once the cap is reached is simply not kept and is left to the
                // garbage collector.
                pool.add(pooled);
            }
        }
    }

    private EventPool(BusEvent payload, Subscription handler) {
        this.payload = payload;
        this.handler = handler;
    }
}

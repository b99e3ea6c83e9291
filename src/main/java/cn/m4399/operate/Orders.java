package cn.m4399.operate;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A user's recent orders, and the monitor that asks the pay server about the unfinished ones.
 */
public class Orders {

    /**
     * The orders of one user still worth asking about: those younger than the pay config's order
     * lifetime (in hours).
     */
    public static class OrderHistory {
        public final String uid;
        private final long lifetimeMs;
        private final List<PendingOrder> orders = new ArrayList<>();

        public OrderHistory(String uid, int lifetimeHours) {
            this.uid = uid;
            this.lifetimeMs = lifetimeHours * 3600_000L;
        }

        public synchronized void add(PendingOrder order) {
            orders.add(order);
        }

        public synchronized void remove(PendingOrder order) {
            orders.remove(order);
        }

        /**
         * The unexpired orders; expired ones are dropped.
         */
        public synchronized List<PendingOrder> pending() {
            long now = System.currentTimeMillis();
            for (Iterator<PendingOrder> i = orders.iterator(); i.hasNext(); ) {
                if (now - i.next().createdAt > lifetimeMs) {
                    i.remove();
                }
            }
            return new ArrayList<>(orders);
        }
    }

    /**
     * Runs the pay handler's check of the unfinished orders now and then every interval, until
     * stopped.
     */
    public static class OrderMonitor implements Runnable {
        static final long INTERVAL_MS = 10_000L;
        private final android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
        private final PayHandler payHandler;

        public OrderMonitor(PayHandler payHandler) {
            this.payHandler = payHandler;
        }

        public void start() {
            handler.removeCallbacks(this);
            handler.post(this);
        }

        public void stop() {
            handler.removeCallbacks(this);
        }

        @Override
        public void run() {
            payHandler.checkOrders();
            handler.postDelayed(this, INTERVAL_MS);
        }
    }
}

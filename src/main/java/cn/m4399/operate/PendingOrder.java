package cn.m4399.operate;

/**
 * An order sent to the pay server whose outcome is not known yet.
 */
public class PendingOrder {
    public final String orderId;
    public final long createdAt;

    public PendingOrder(String orderId, long createdAt) {
        this.orderId = orderId;
        this.createdAt = createdAt;
    }
}

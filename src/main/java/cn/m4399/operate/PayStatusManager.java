/*
 * Process-wide holder of the latest payment result, which makes sure a pay callback hears about a
 * finished order at most once. finishOrder stores the status and marks it pending. notifyCallback
 * then reports it and clears both the callback and the pending flag, while finishPending reports a
 * cancelled status for an order still pending. A successful result also turns on the enabled flag.
 * Pay config, order history and coupons are read from the shared UserObserver.
 */
package cn.m4399.operate;

import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class PayStatusManager {
    private static final PayStatusManager instance = new PayStatusManager();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final UserObserver userObserver = new UserObserver();
    private final StringSetHolder cache = new StringSetHolder();
    private OperateCore.PayCallback callback;
    private PayStatus status;
    private boolean enabled;
    private boolean pending;

    private PayStatusManager() {
    }

    public void finishPending() {
        // Acts only while a result is pending; the status is cleared afterwards, so getStatus
        // falls back to its default.
        if (pending) {
            // pay status reset to CANCELLED
            this.status = new PayStatus(1).withMessage(ResourceHelper.getStringId("m4399_ope_pay_status_cancelled_details"));
            notifyCallback();
            this.pending = false;
            this.status = null;
        }
    }

    /**
     * An order the pay server reports finished: its status goes to the callback.
     */
    synchronized void finishOrder(PayStatus status) {
        this.status = status;
        this.pending = true;
        notifyCallback();
    }

    public PayConfig getPayConfig() {
        return userObserver.getPayConfig();
    }

    public Orders.OrderHistory getOrderHistory() {
        // Read under the userObserver monitor, pairing with code that updates orderHistory while holding
        // it.
        synchronized (userObserver) {
            return userObserver.orderHistory;
        }
    }

    /**
     * Does nothing unless a result is pending; with no callback set, the pending result is still
     * consumed and is not delivered later.
     */
    public synchronized void notifyCallback() {
        Logger.debugLongFormatted("*****************>>>>>: %s, %s, %s, %s", pending, null, status, callback == null);
        // 携带回调，保证只提交一次支付结果到客户端。
        if (pending) {
            if (status.isSuccess()) {
                // The user center tells its page once, on its next show.
                enabled = true;
            }
            if (callback != null) {
                callback.onFinished(status.isSuccess(), status.code, status.message);
                callback = null;
            }
            pending = false;
        }
    }

    public PayStatus getStatus() {
        // Never returns null: without a stored status, each call builds a new PayStatus(9) with a
        // failure message.
        return this.status == null ? new PayStatus(9).withMessage(ResourceHelper.getStringId("m4399_ope_pay_status_failed_details_null")) : this.status;
    }

    public static PayStatusManager getInstance() {
        return instance;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void reset() {
        this.userObserver.refresh();
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public PendingOrder getPendingOrder() {
        return null;
    }

    public List<Coupon> getUsableCoupons() {
        return this.userObserver.couponData.coupons.usable;
    }
}

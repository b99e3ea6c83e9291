/*
 * Tracks the signed-in user for pay features by observing DeviceManager. refresh loads the pay
 * config; only if that succeeds does it register as an observer and load the current valid user.
 * Each later user change loads, switches or clears the per-user order history and order monitor,
 * then notifies listeners. The order history takes its order lifetime from the loaded pay config.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.UserModel;

import java.util.Observable;
import java.util.Observer;

import model.Result;

class UserObserver implements Observer {
    /**
     * Null means no user is loaded. update compares incoming uids against this value.
     */
    private String uid;
    private String token;
    Orders.OrderHistory orderHistory;
    /**
     * This field is never reassigned in this class, so a monitor is created on every load and
     * every switch.
     */
    private PayHandler payHandler = new PayHandler();
    Orders.OrderMonitor orderMonitor;
    final PayConfigLoader payConfigLoader = new PayConfigLoader();
    final UserListeners listeners = new UserListeners();
    final CouponData couponData = new CouponData();
    final StringSetHolder cache = new StringSetHolder();
    final Prefs prefs = new Prefs();
    final CallbackRegistry callbacks = new CallbackRegistry();

    public UserObserver() {
    }

    private void switchUser(String newUid) {
        uid = newUid;
        // The history is rebuilt with the current pay config's order lifetime rather than carried
        // over from the previous user.
        orderHistory = new Orders.OrderHistory(newUid, payConfigLoader.payConfig.orderLifetime);

        // Without a payHandler, no monitor is created, but the history is still replaced. The old
        // monitor is stopped first so that only one runs.
        if (payHandler != null) {
            if (orderMonitor != null) {
                orderMonitor.stop();
            }
            orderMonitor = new Orders.OrderMonitor(payHandler);
            orderMonitor.start();
        }
        listeners.notifyChanged();
    }

    private void initUser() {
        token = DeviceManager.getInstance().getUid();

        // The observer registers before reading the current user, so a change made between the two
        // calls still arrives through update.
        DeviceManager.getInstance().addObserver(this);
        UserModel userModel = DeviceManager.getInstance().getUser();
        if (userModel.isValid()) {
            loadUser(userModel.uid);
        }
    }

    private void clearUser() {
        uid = null;
        orderHistory = null;

        if (orderMonitor != null) {
            orderMonitor.stop();
            orderMonitor = null;
        }
        listeners.notifyChanged();
    }

    /**
     * update reaches this only while uid is null. clearUser stops the previous monitor before uid
     * becomes null again.
     */
    void loadUser(String newUid) {
        uid = newUid;
        orderHistory = new Orders.OrderHistory(newUid, payConfigLoader.payConfig.orderLifetime);
        if (payHandler != null) {
            orderMonitor = new Orders.OrderMonitor(payHandler);
            orderMonitor.start();
        }
        listeners.notifyChanged();
    }

    @Override
    public void update(Observable observable, Object user) {
        if (user instanceof UserModel) {
            UserModel userModel = ((UserModel) user);
            // An empty uid means signed out. It clears only when a user was loaded, so repeated
            // sign-out events notify listeners once.
            if (TextUtils.isEmpty(userModel.uid)) {
                if (uid != null) {
                    clearUser();
                }
            } else if (uid == null) {
                loadUser(userModel.uid);
            } else if (!TextUtils.equals(userModel.uid, uid)) {
                switchUser(userModel.uid);
            }
        }
    }

    PayConfig getPayConfig() {
        return payConfigLoader.payConfig;
    }

    void refresh() {
        payConfigLoader.loadConfig(new Callback<PayConfig>() {
            @Override
            public void onResult(Result<PayConfig> resp) {
                // A failed config load leaves this observer unregistered and no user loaded.
                if (resp.isSuccess()) {
                    initUser();
                }
            }
        });
    }
}

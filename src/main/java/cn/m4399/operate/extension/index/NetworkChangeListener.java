/*
 * Keeps one static receiver for the connectivity-change broadcast on the application context and
 * passes the current network type to a single stored callback. The last type reported is
 * remembered, so repeated broadcasts for an unchanged type produce no callback.
 */
package cn.m4399.operate.extension.index;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import cn.m4399.operate.Device;

/** App network change listener, share to h5 */
public class NetworkChangeListener {
    private static boolean registered;
    /**
     * Only the latest registration's callback is kept; registering again replaces it.
     */
    private static NetworkChangeCallback callback;
    private static String lastNetworkType;

    public static void unregisterNetworkReceiver(Context context) {
        try {
            // Any exception from unregistering, such as for a receiver that is not currently
            // registered, is swallowed.
            if (registered) {
                context.getApplicationContext().unregisterReceiver(connectivityReceiver);
            }
        } catch (Exception e) {
        }
    }

    public static void registerNetworkReceiver(Context context, NetworkChangeCallback callback) {
        NetworkChangeListener.callback = callback;
        IntentFilter intentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        // Registered on the application context, which is also the context unregister uses.
        context.getApplicationContext().registerReceiver(connectivityReceiver, intentFilter);
        registered = true;
    }

    private static final BroadcastReceiver connectivityReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if ("android.net.conn.CONNECTIVITY_CHANGE".equals(intent.getAction())) {
                        // 维持网络变化时只回调一次
                        if (lastNetworkType != null && lastNetworkType.equals(Device.getNetworkType())) {
                            return;
                        }

                        if (callback != null) {
                            callback.onNetworkChanged(Device.getNetworkType());
                            // Recorded only when a callback exists, so broadcasts arriving without
                            // a callback leave the last type unchanged.
                            lastNetworkType = Device.getNetworkType();
                        }
                    }
                }
            };

    public interface NetworkChangeCallback {
        /**
         * @param currNetworkType current network type
         */
        void onNetworkChanged(String currNetworkType);
    }
}

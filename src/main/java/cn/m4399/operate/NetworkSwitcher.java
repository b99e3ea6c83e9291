/*
 * Requests a Wi-Fi network with internet capability from ConnectivityManager and hands the first
 * available one to the caller's callback.
 */
package cn.m4399.operate;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

/**
 * Asks the system for a Wi-Fi network and tells the callback when it is there.
 */
public class NetworkSwitcher {
    private final Context context;

    private NetworkSwitcher(Context context) {
        this.context = context;
    }

    /**
     * A null context falls back to the SDK's application context.
     */
    public static NetworkSwitcher getInstance(Context context) {
        // Each call builds a new instance; nothing is shared between them.
        return new NetworkSwitcher(context != null ? context : ViewInflater.getContext());
    }

    public void requestNetwork(final NetworkCallback callback) {
        final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();
        manager.requestNetwork(request, new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // Unregistering on the first onAvailable makes the callback fire at most once and
                // releases the request; if no such network appears, the caller hears nothing.
                manager.unregisterNetworkCallback(this);
                callback.onAvailable(network);
            }
        });
    }

    public interface NetworkCallback {
        void onAvailable(Network network);
    }
}

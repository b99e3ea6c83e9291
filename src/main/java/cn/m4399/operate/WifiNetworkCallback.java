/*
 * Carries a pending request, its callback and options from WifiChangeInterceptor until a network
 * becomes available.
 */
package cn.m4399.operate;

import android.net.Network;

import java.util.concurrent.atomic.AtomicBoolean;

class WifiNetworkCallback implements NetworkSwitcher.NetworkCallback {
    /**
     * Starts false; getAndSet flips it on the first notification, even when two arrive at once on
     * different threads.
     */
    private final AtomicBoolean called;
    final WifiChangeInterceptor interceptor;
    final HttpTask request;
    final HttpCallback callback;
    final RequestConfig options;

    WifiNetworkCallback(WifiChangeInterceptor interceptor, RequestConfig options, HttpTask request, HttpCallback callback) {
        this.interceptor = interceptor;
        this.options = options;
        this.request = request;
        this.callback = callback;
        this.called = new AtomicBoolean(false);
    }

    @Override
    public void onAvailable(Network network) {
        // Handle only the first notification.
        if (!called.getAndSet(true)) {
            // The bind and proceed run in a WifiAvailableTask given a null context, not inside
            // this callback.
            TaskExecutor.execute(new WifiAvailableTask(this, null, options, network));
        }
    }
}

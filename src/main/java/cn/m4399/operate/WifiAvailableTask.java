/*
 * Runs on TaskExecutor once a requested network becomes available. It binds the pending request to
 * that network and passes it on through the interceptor, or fails the request with error 102508
 * when the network is null.
 */
package cn.m4399.operate;

import android.content.Context;
import android.net.Network;

class WifiAvailableTask extends TaskExecutor.SafeTask {
    final WifiNetworkCallback owner;
    final Network network;

    WifiAvailableTask(WifiNetworkCallback owner, Context context, RequestConfig options, Network network) {
        super(context, options);
        this.owner = owner;
        this.network = network;
    }

    @Override
    protected void runTask() {
        if (network != null) {
            Logger.debugLongFormatted("%s: %s", "WifiChangeInterceptor", "onAvailable");

            // Binding happens before proceed, so the request already carries the network when the
            // next interceptor gets it.
            owner.request.bindNetwork(network);
            owner.interceptor.proceed(owner.request, owner.callback, owner.options);
        } else {
            HttpError error = HttpError.of(102508);
            owner.callback.onFailure(error);
        }
    }
}

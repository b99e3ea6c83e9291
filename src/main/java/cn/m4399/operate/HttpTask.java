package cn.m4399.operate;

import android.net.Network;

/**
 * A request of the network layer that the {@link Interceptor} chain passes on: its url, method
 * and the network it is bound to.
 */
public class HttpTask {
    protected String url;
    protected final UrlBuilder builder;
    protected final String method;
    protected final String message;
    private Network network;

    public HttpTask(String url, UrlBuilder builder, String method, String message) {
        this.url = url;
        this.builder = builder;
        this.method = method;
        this.message = message;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Requests built with IP parameters are sent over the network asked for by
     * {@link WifiChangeInterceptor}.
     */
    public boolean needsNetworkSwitch() {
        return builder != null && builder.isIpEnabled();
    }

    public void bindNetwork(Network network) {
        this.network = network;
    }
}

/*
 * Acts as one link in an interceptor chain. Requests that need a network switch wait until
 * NetworkSwitcher reports an available network, and WifiNetworkCallback and WifiAvailableTask then
 * call proceed. Other requests pass straight to the next interceptor.
 */
package cn.m4399.operate;

/**
 * Waits for a requested network before passing flagged requests to the next interceptor.
 */
public class WifiChangeInterceptor implements Interceptor {
    private Interceptor next;

    @Override
    public void intercept(final HttpTask request, final HttpCallback callback, final RequestConfig options) {
        if (!request.needsNetworkSwitch()) {
            proceed(request, callback, options);
            return;
        }

        // Returns at once; the request only moves on when the network callback fires.
        NetworkSwitcher.getInstance(null).requestNetwork(new WifiNetworkCallback(this, options, request, callback));
    }

    public void proceed(HttpTask request, HttpCallback callback, RequestConfig options) {
        // With no next interceptor set, the request stops here and the callback is never called.
        if (next != null) {
            // Wraps the caller's callback and forwards both outcomes unchanged.
            next.intercept(request, new HttpCallback() {
                @Override
                public void onFailure(HttpError error) {
                    callback.onFailure(error);
                }

                @Override
                public void onSuccess(HttpResponse response) {
                    callback.onSuccess(response);
                }
            }, options);
        }
    }

    public void setNext(Interceptor next) {
        this.next = next;
    }
}

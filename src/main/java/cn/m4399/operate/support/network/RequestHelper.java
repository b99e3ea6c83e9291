package cn.m4399.operate.support.network;

import android.content.Context;

import cn.m4399.operate.RequestCache;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

/**
 * Holds the shared request queue, retry policy and request cache.
 */
public class RequestHelper {
    /**
     * The only queue to be used to running the requests.
     */
    static RequestQueue queue;

    /**
     * Fixed retry policy for all request.
     */
    static RetryPolicy retryPolicy = new DefaultRetryPolicy(15 * 1000, 0, 1.0F);

    /**
     * One cache for the process: initWithParams configures it, and getFullUrl uses it to prefix
     * the base URL.
     */
    static RequestCache cache = new RequestCache();

    /**
     * Initialize the helper, based on the application context.
     */
    public static void init(Context ctx) {
        // The queue is created only once; later calls keep the first queue and its context.
        if (queue == null) {
            queue = Volley.newRequestQueue(ctx, new HurlStack());
        }

        // A failure here is printed and swallowed, so init still returns with the queue ready.
        try {
            initSslSocketFactory();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void initWithParams(Context ctx, final String[][] common, final String[] uniquely, final String baseUrl,
                                      RequestCache.Listener listener) {
        if (queue == null) {
            queue = Volley.newRequestQueue(ctx, new HurlStack());
        }

        // Unlike init, this also configures the cache; calling it again reconfigures the cache but
        // keeps the first queue.
        cache.configure(common, uniquely, baseUrl, listener);

        try {
            initSslSocketFactory();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Add a request to the queue.
     *
     * @param request A {@link Request}.
     */
    public static void addRequest(Request<?> request) {
        // The tag is the class name, so all requests of one class share a tag.
        request.setTag(request.getClass().getName());
        // Overwrites any retry policy set on the request beforehand.
        request.setRetryPolicy(retryPolicy);
        // The queue is null until init or initWithParams has run; adding earlier throws
        // NullPointerException.
        queue.add(request);
    }

    /**
     * Installs a TLS socket factory that uses the platform's default certificate checks.
     */
    public static void initSslSocketFactory() throws NoSuchAlgorithmException, KeyManagementException {
        SSLContext sc = SSLContext.getInstance("TLS");
        sc.init(null, null, new SecureRandom());
        // Process-wide: affects every HttpsURLConnection opened afterwards, not only requests from
        // this queue.
        HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
    }

    public static RequestCache getCache() {
        return cache;
    }
}

/*
 * Maps each request method to the request queue's method code and to its HTTP verb. openConnection
 * builds an HttpURLConnection from an HttpRequest, and buildUrl appends query params to a URL.
 * Both form-encode their params through encode, which joins UTF-8-encoded key=value pairs with '&'
 * in the map's iteration order.
 */
package cn.m4399.operate.support.network;

import com.android.volley.Request;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * The request methods, numbered as the request queue numbers them.
 */
public enum HttpMethod {
    /**
     * code is the request queue's own method constant, and label is the verb handed to
     * HttpURLConnection.
     */
    GET(Request.Method.GET, "GET"),
    POST(Request.Method.POST, "POST"),
    HEAD(Request.Method.HEAD, "HEAD");

    private final int code;
    public final String label;

    HttpMethod(int code, String label) {
        this.code = code;
        this.label = label;
    }

    public int getCode() {
        return code;
    }

    public int getValue() {
        return code;
    }

    /**
     * Opens the connection for a request: its full URL, headers and timeout; a POST also sends its
     * body params form-encoded.
     */
    public HttpURLConnection openConnection(HttpRequest request) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(request.getFullUrl()).openConnection();
        // Connect and read both use the current timeout of RequestHelper's retry policy, read when
        // the connection is opened.
        int timeout = RequestHelper.retryPolicy.getCurrentTimeout();
        conn.setConnectTimeout(timeout);
        conn.setReadTimeout(timeout);
        conn.setUseCaches(false);
        conn.setDoInput(true);
        conn.setRequestMethod(label);
        for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
            conn.setRequestProperty(header.getKey(), header.getValue());
        }
        if (this == POST) {
            // The body is encoded to bytes before output is enabled, and the stream is closed even
            // when the write fails, so the body is already written when the caller gets the
            // connection back.
            byte[] body = encode(request.getBody()).getBytes("UTF-8");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", request.getContentType());
            OutputStream out = conn.getOutputStream();
            try {
                out.write(body);
            } finally {
                out.close();
            }
        }
        return conn;
    }

    /**
     * @return the URL with the query params appended, form-encoded
     */
    public static String buildUrl(String url, Map<String, String> query) {
        if (url == null || query == null || query.isEmpty()) {
            return url;
        }
        // Uses '&' when the URL already has a '?': "a?x=1" with {b: "c d"} gives "a?x=1&b=c+d",
        // while "a" gives "a?b=c+d".
        return url + (url.indexOf('?') < 0 ? '?' : '&') + encode(query);
    }

    private static String encode(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            try {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    if (sb.length() > 0) {
                        sb.append('&');
                    }
                    sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                }
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is supported on every Java platform, so this exception is wrapped as
                // unchecked instead of declared.
                throw new IllegalStateException(e);
            }
        }
        return sb.toString();
    }
}

/*
 * Holds one HTTP reply's status, headers and body, with getters that never return null.
 */
package cn.m4399.operate;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HttpResponse {

    private int statusCode;
    private Map<String, List<String>> headers;
    private String body;

    public HttpResponse(int statusCode, Map<String, List<String>> headers, String body) {
        this.statusCode = statusCode;
        this.headers = headers;
        this.body = body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public Map<String, List<String>> getHeaders() {
        // A null header map yields a new empty HashMap on each call, so entries put into it are
        // not kept.
        return headers == null ? new HashMap<>() : headers;
    }

    public String getBody() {
        return body == null ? "" : body;
    }

    /**
     * Only 301 and 302 count as redirects; 303, 307 and 308 return false.
     */
    public boolean isRedirect() {
        return statusCode == HttpURLConnection.HTTP_MOVED_TEMP || statusCode == HttpURLConnection.HTTP_MOVED_PERM;
    }
}

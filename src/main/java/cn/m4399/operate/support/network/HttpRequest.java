/*
 * Builds one HTTP request through chained setters and then runs it, either at once through
 * UrlConnectionStack or queued through RawRequestHelper or NetworkHelper with a callback. Query
 * parameters and body parameters live in maps that putParam and putAll create on first use;
 * callers must store the returned map, because a null map is replaced by a new one. Each request
 * gets its own HttpHeaders, which starts with a User-Agent entry. getFullUrl joins the optional
 * base URL from the shared RequestCache with the query parameters through HttpMethod.buildUrl.
 */
package cn.m4399.operate.support.network;

import android.text.TextUtils;

import cn.m4399.operate.Callback;
import cn.m4399.operate.ResponseParser;
import cn.m4399.operate.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import model.Result;

/**
 * Base request util.
 */
public class HttpRequest {

    final HttpMethod method;
    String url;
    Map<String, String> params;
    Map<String, String> body;
    final HttpHeaders headers;
    /**
     * Defaults to true, so getFullUrl adds the cached base URL unless setAppendBaseUrl(false) is
     * called first.
     */
    boolean appendBaseUrl = true;

    protected HttpRequest(HttpMethod method) {
        this.method = method;
        this.headers = HttpHeaders.create();
    }

    /**
     * To JSON
     *
     * @param request The parcel to be packaged.
     * @return Packaged JSON string
     */
    private static String bodyToJson(HttpRequest request) {
        // A null body and an empty body both print as "{}".
        if (request.body == null) {
            return "{}";
        }

        Iterator<Map.Entry<String, String>> iter = request.body.entrySet().iterator();
        if (!iter.hasNext()) {
            return "{}";
        }

        StringBuilder sb = new StringBuilder();
        sb.append('{');
        for (;;) {
            Map.Entry<String, String> entry = iter.next();
            String value = entry.getValue();
            // Empty values become "", digit-only values stay bare, and the rest are quoted; for
            // example a=12 and b=x give {"a":12, "b":"x"}, in the map's iteration order.
            if (TextUtils.isEmpty(value)) {
                value = "\"\"";
            } else if (!TextUtils.isDigitsOnly(value)) {
                value = "\"" + value + "\"";
            }

            sb.append('"').append(entry.getKey()).append('"');
            sb.append(':').append(value);
            if (!iter.hasNext()) {
                // The closing brace is added only after the last entry; every earlier entry is
                // followed by ", ".
                return sb.append('}').toString();
            }
            sb.append(',').append(' ');
        }
    }

    /**
     * A null map is replaced by a new HashMap. An empty key is ignored, and a null or empty value
     * is stored as "". The map, which may be new, is returned so that callers can reassign it.
     */
    static Map<String, String> putParam(Map<String, String> param, String key, String value) {
        if (param == null) {
            param = new HashMap<>();
        }
        if (!TextUtils.isEmpty(key)) {
            param.put(key, TextUtils.isEmpty(value) ? "" : value);
        }
        return param;
    }

    /**
     * Even when newParams is null, a null target map is still replaced by an empty one; duplicate
     * keys take the new value.
     */
    static Map<String, String> putAll(Map<String, String> param, Map<String, String> newParams) {
        if (param == null) {
            param = new HashMap<>();
        }
        if (newParams != null) {
            param.putAll(newParams);
        }

        return param;
    }

    public HttpRequest addBodyParam(String key, String value) {
        // A null value is dropped here, but an empty value passes and is stored as "" by putParam.
        if (TextUtils.isEmpty(key) || value == null) {
            return this;
        }

        body = putParam(body, key, value);
        return this;
    }

    public <T extends ResponseParser> Result<T> executeAs(Class<T> parserClass) {
        // Runs on the calling thread, which waits for the response before the parser class turns
        // it into a Result.
        HttpResponse response = new UrlConnectionStack().execute(this);

        return response.parseAs(parserClass);
    }

    /**
     * Print parceling body for the requesting, and any headers.
     */
    public void printLog() {
        final HashMap<String, String> headerMap = headers.getHeaders();
        // Only POST requests print the body, as JSON built by bodyToJson; other methods print just
        // the method, URL and headers.
        if (method.equals(HttpMethod.POST)) {
            Logger.debugLongFormatted(
                "\n%s %s\n \tHeaders:%s\n \tBody: %s", method.label, getFullUrl(),
                headerMap, bodyToJson(this));
        } else {
            Logger.debugLongFormatted(
                "\n%s %s\n \tHeaders:%s", method.label, getFullUrl(), headerMap);
        }
    }

    public String getFullUrl() {
        if (appendBaseUrl) {
            // The prefixed URL is written back into url, so later calls start from the
            // already-prefixed value.
            url = RequestHelper.getCache().withBaseUrl(url);
        }
        return HttpMethod.buildUrl(url, params);
    }

    public static HttpRequest get() {
        return new HttpRequest(HttpMethod.GET);
    }

    public static HttpRequest head() {
        return new HttpRequest(HttpMethod.HEAD);
    }

    public static HttpRequest post() {
        return new HttpRequest(HttpMethod.POST);
    }

    public HttpRequest url(String url) {
        this.url = url;
        return this;
    }

    public HttpRequest addBodyParams(Map<String, String> newBody) {
        this.body = putAll(body, newBody);
        return this;
    }

    public HttpRequest setAppendBaseUrl(boolean appendBaseUrl) {
        this.appendBaseUrl = appendBaseUrl;
        return this;
    }

    public void send(Callback<HttpResponse> callback) {
        RawRequestHelper helper = new RawRequestHelper();
        helper.enqueue(this, callback);
    }

    public <T extends ResponseParser> void sendAs(Class<T> clazz, Callback<T> callback) {
        new NetworkHelper().enqueue(this, clazz, callback);
    }

    public Map<String, String> getBody() {
        return body;
    }

    public HttpRequest addParam(String key, String value) {
        this.params = putParam(params, key, value);
        return this;
    }

    public HttpRequest addParams(Map<String, String> newParams) {
        this.params = putAll(params, newParams);
        return this;
    }

    String getContentType() {
        // Every request reports this form-encoded type, whatever body it carries.
        return "application/x-www-form-urlencoded; charset=UTF-8";
    }

    public void sendIgnoreResult() {
        // The empty callback means the response and any error are dropped.
        this.send(new Callback<HttpResponse>() {
            @Override
            public void onResult(Result<HttpResponse> result) {
                // Do nothing
            }
        });
    }

    public HttpResponse execute() {
        return new UrlConnectionStack().execute(this);
    }

    public Map<String, String> getHeaders() {
        return headers.getHeaders();
    }

    public int getMethod() {
        return method.getCode();
    }

}

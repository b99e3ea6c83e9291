package cn.m4399.operate.support.network;

import cn.m4399.operate.ViewInflater;

import java.util.HashMap;
import java.util.List;

/**
 * The request headers.
 */
public class HttpHeaders {

    private HashMap<String, String> headers;

    /**
     * Every header set starts with a User-Agent, built once at creation; later changes to the
     * extra agents do not reach existing headers.
     */
    static HttpHeaders create() {
        HttpHeaders headers = new HttpHeaders();
        headers.headers = new HashMap<>();
        return headers.add("User-Agent", buildUserAgent());
    }

    public static String buildUserAgent() {
        String base = System.getProperty("http.agent");
        List<UserAgentPart> agent = ViewInflater.getInstance().extraAgents;
        // Fast return
        if (agent == null || agent.size() <= 0) return base;
        // Prepend parts at position 0, append the others.
        for (UserAgentPart part : agent) {
            // Example: base "B" with parts ("X",0), ("Y",1), ("Z",0) gives "Z X B Y"; later
            // position-0 parts end up further left.
            base = part.position == 0 ? part.value + " " + base : base + " " + part.value;
        }
        return base;
    }

    /**
     * Append new key-value to the headers.
     *
     * @param name The name, like a "User-Agent".
     * @param value The value corresponds to the name.
     * @return This
     */
    public HttpHeaders add(String name, String value) {
        // An empty name is dropped; a null or empty value is stored as "".
        HttpRequest.putParam(headers, name, value);
        return this;
    }

    HashMap<String, String> getHeaders() {
        return headers;
    }
}

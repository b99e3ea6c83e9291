package cn.m4399.operate;

import org.json.JSONObject;

/**
 * Parse response from the server.
 */
public interface ResponseParser {
    /**
     * Implementations here accept a body only when code is 200 and a result field exists.
     */
    boolean isSuccess(int code, JSONObject object);

    void parse(JSONObject object);
}

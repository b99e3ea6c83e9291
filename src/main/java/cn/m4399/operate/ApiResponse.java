package cn.m4399.operate;

import org.json.JSONObject;

/**
 * Result parsing for the APIs.
 */
public class ApiResponse implements ResponseParser {

    private JSONObject json;

    /**
     * @param code code in API response.
     * @return true if the code is 201.
     */
    public static boolean isCreated(int code) {
        return code == 201;
    }

    @Override
    public boolean isSuccess(int rawCode, JSONObject response) {
        // A HEAD probe's answer has no body and reads as {}: getting here, its HTTP status passed.
        if (response.length() == 0) {
            return true;
        }
        // {"code":200}
        int code = response.optInt("code");
        // Success depends only on the body's "code", not on the HTTP status. A missing code reads
        // as 0 and counts as failure. The captcha APIs answer 100 on success.
        return code == 200 || code == 201 || code == 100;
    }

    /**
     * Keeps the body (its "result" object when it has one) for the caller to read.
     */
    @Override
    public void parse(JSONObject response) {
        json = response;
    }

    public JSONObject getJson() {
        return json;
    }
}

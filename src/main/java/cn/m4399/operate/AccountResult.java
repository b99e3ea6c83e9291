package cn.m4399.operate;

import org.json.JSONObject;

/**
 * The account state the server sends back for a user check (login, anti-addiction). Its code
 * (100/200/201/202/203/401-403) travels in the Result; the body here holds the rest.
 */
public class AccountResult implements ResponseParser {
    /**
     * Bind info of the reply: set when the server hands back a token for a pending step.
     */
    public String token;

    /**
     * Every reply that carries a code is passed on, so callers can tell the codes apart.
     */
    @Override
    public boolean isSuccess(int code, JSONObject json) {
        return json != null && json.has("code");
    }

    @Override
    public void parse(JSONObject json) {
        token = json.has("token") ? json.optString("token") : null;
    }
}

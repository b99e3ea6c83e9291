/*
 * Parses the login-exchange response into either a logged-in user or a list of accounts to choose
 * from. Parsing is stateful. isSuccess must run first, because it stores the body's code. parse
 * then branches on that code: code 100 fills uid, the tokens and the registered flag, and any
 * other code fills phone and accountList. LoginExchanger reads these fields after the exchange.
 */
package app.login;

import androidx.annotation.NonNull;

import cn.m4399.operate.QuickAccount;
import cn.m4399.operate.ResponseParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parse user info from server response.
 */
public class UserInfo implements ResponseParser {
    protected String uid;
    protected String accessToken;
    protected String refreshToken;
    protected boolean registered;

    /**
     * Accounts parsed when the response code is not 100
     */
    final List<QuickAccount> accountList = new ArrayList<>();
    String phone;
    /**
     * Written by isSuccess and read by parse. On a fresh instance it is 0, which takes the
     * account-list branch.
     */
    private int code;

    @Override
    public boolean isSuccess(int statusCode, JSONObject result) {
        // Success needs HTTP 200, a body code of 100 or 100001, and a non-null result entry. Any
        // other code marks the response as failed.
        code = result.optInt("code");
        return statusCode == 200 &&
                (code == 100 || code == 100001) &&
                !result.isNull("result");
    }

    @Override
    public void parse(JSONObject result) {
        if (code == 100) {
            uid = result.optString("uid");
            accessToken = result.optString("accessToken");
            refreshToken = result.optString("refreshToken");
            // A missing register field defaults to 0, so the account counts as not newly
            // registered.
            registered = result.optInt("register", 0) == 1;
        } else {
            // A missing phone falls back to a masked placeholder string.
            phone = result.optString("phone", "1**********");
            JSONArray accounts = result.optJSONArray("data");
            if (accounts != null) {
                for (int i = 0; i < accounts.length(); i++) {
                    JSONObject it = accounts.optJSONObject(i);
                    // Non-object entries are skipped, so accountList can be shorter than the
                    // array. It stays empty when data is missing. Missing account fields become
                    // empty strings.
                    if (it != null) {
                        accountList.add(new QuickAccount(it.optString("uid"),
                                it.optString("username"),
                                it.optString("nick"),
                                it.optString("loginTime"),
                                it.optString("sface")));
                    }
                }
            }
        }
    }

    /**
     * @return The access token.
     */
    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    /**
     * Whether the account is a newly created.
     *
     * @return True if this account is a newly created.
     */
    public boolean isRegistered() {
        return registered;
    }

    /**
     * @return Uid
     */
    public String getUid() {
        return uid;
    }

    @NonNull
    @Override
    public String toString() {
        // Leaves out phone, the account list and the stored code.
        return "User{" +
                "uid='" + uid + '\'' +
                ", accessToken='" + accessToken + '\'' +
                ", refreshToken='" + refreshToken + '\'' +
                ", register='" + registered + '\'' +
                '}';
    }
}

/*
 * Parses a login reply JSON into a result code, a message, a request id and the tokens under
 * "data". The code is 0 on success, and 80101 when the reply is empty, unreadable or has no
 * "result".
 */
package cn.m4399.operate;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

class LoginResult {

    private int code;
    private String message;
    String accessToken;
    String authCode;
    private String expiredTime;
    private String operatorType;
    private String reqId;

    /**
     * Never returns null. Empty or malformed input gives code 80101 and leaves every string
     * field null.
     */
    static LoginResult parse(String json) {
        LoginResult result = new LoginResult();
        // Preset so that the early return and a parse failure both report 80101.
        result.code = 80101;
        if (TextUtils.isEmpty(json)) return result;
        try {
            JSONObject object = new JSONObject(json);
            // A missing "msg" gives an empty message. A missing "data" leaves the four token
            // fields null rather than empty.
            result.code = object.optInt("result", 80101);
            result.message = object.optString("msg", "");
            result.reqId = object.optString("reqId");
            JSONObject data = object.optJSONObject("data");
            if (data != null) {
                // The access token is read from the "accessCode" key.
                result.accessToken = data.optString("accessCode", "");
                result.authCode = data.optString("authCode", "");
                result.expiredTime = data.optString("expiredTime", "");
                result.operatorType = data.optString("operatorType", "");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    int getCode() {
        return code;
    }

    String getMessage() {
        return message;
    }

    /**
     * Only code 0 is success; 80101 and every other code are failures.
     */
    boolean isSuccess() {
        return code == 0;
    }

    @NonNull
    @Override
    public String toString() {
        return "CtLoginResult{" +
                "code=" + code +
                ", message='" + message + '\'' +
                ", accessToken='" + accessToken + '\'' +
                ", authCode='" + authCode + '\'' +
                ", expiredTime='" + expiredTime + '\'' +
                ", operatorType='" + operatorType + '\'' +
                ", reqId='" + reqId + '\'' +
                '}';
    }
}

package cn.m4399.operate;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import org.json.JSONObject;

/**
 * The state of a China Telecom pre-login, from the JSON the SDK answers: result (0 = ok), msg and
 * data {number, accessCode, expiredTime (seconds), operatorType}.
 */
class CtPreLoginStatus {
    int resultCode = 80104;
    String message = "";
    String number = "";
    String operatorType = "";
    long expiredAt;

    static CtPreLoginStatus parse(String json) {
        CtPreLoginStatus status = new CtPreLoginStatus();
        if (TextUtils.isEmpty(json)) {
            return status;
        }
        try {
            JSONObject object = new JSONObject(json);
            status.resultCode = object.optInt("result", 80104);
            status.message = object.optString("msg", "");
            JSONObject data = object.optJSONObject("data");
            if (data != null) {
                status.number = data.optString("number", "");
                status.operatorType = data.optString("operatorType", "");
                status.expiredAt = System.currentTimeMillis() + data.optLong("expiredTime", 0) * 1000L;
            }
        } catch (Exception e) {
            Logger.error(e);
        }
        return status;
    }

    boolean isValid() {
        return resultCode == 0 && System.currentTimeMillis() < expiredAt;
    }

    /**
     * The operator type, or the SDK's message when there is none.
     */
    String getOperatorType() {
        return TextUtils.isEmpty(operatorType) ? message : operatorType;
    }

    @NonNull
    @Override
    public String toString() {
        return "CtPreLoginStatus{resultCode=" + resultCode + ", message='" + message + "', number='" + number
                + "', operatorType='" + operatorType + "', expiredAt=" + expiredAt + '}';
    }
}

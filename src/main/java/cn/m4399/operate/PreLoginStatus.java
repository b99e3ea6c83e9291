package cn.m4399.operate;

import androidx.annotation.NonNull;

import org.json.JSONObject;

/**
 * <p>Description: This class is PreLoginStatus for preLogin.
 */

class PreLoginStatus {

    /**
     * Server response code, 0 on success.
     */
    int resultCode = 80104;
    /**
     * Server response: false or true.
     */
    String resultDesc;

    /**
     * The mobile operator.
     */
    String operatorType;


    /**
     * The timestamp of end time for login. A long number.
     */
    long expiredAt;
    /**
     * A trace id when preloading.
     */
    String traceId;

    /**
     * Parse pre-login response to status object.
     *
     * @param response The server response json object when pre-login.
     * @return The pre-login status object.
     */
    static PreLoginStatus parse(JSONObject response) {
        // A missing resultCode falls back to 80104, the same as the field default, so a failed or
        // empty parse never reads as success (0).
        PreLoginStatus preLoginStatus = new PreLoginStatus();
        try {
            preLoginStatus.resultCode = CodeMapper.mapCode(response.optInt("resultCode", 80104),
                    80104);
            preLoginStatus.resultDesc = response.optString("desc", "false");
            preLoginStatus.operatorType = response.optString("operatorType", "");
            // Default: 2min
            preLoginStatus.expiredAt = System.currentTimeMillis() + response.optLong("scripExpiresIn", 120 * 1000L);
            preLoginStatus.traceId = response.optString("traceId", "");

        } catch (Throwable ignore) {
            // A failure keeps the fields already set and leaves the rest at their defaults;
            // expiredAt stays 0, so isValid() is false.
            ignore.printStackTrace();
        }
        return preLoginStatus;
    }

    /**
     * Check whether token is valid.
     *
     * @return true passed pre-login and did not expired.
     */
    boolean isValid() {
        // Both checks are needed: a 0 code with a deadline already passed is invalid, and an
        // unparsed expiredAt of 0 is always in the past.
        return resultCode == 0 && System.currentTimeMillis() < expiredAt;
    }

    @NonNull
    @Override
    public String toString() {
        return "CmPreLoginStatus{" +
                "resultCode=" + resultCode +
                ", resultDesc='" + resultDesc + '\'' +
                ", operatorType='" + operatorType + '\'' +
                ", traceId='" + traceId + '\'' +
                ", expiredAt=" + expiredAt +
                '}';
    }
}

/*
 * Holds one pre-login outcome: the SDK code, status, message and sequence, the masked phone
 * number, the access code, an absolute expiry time, and the newer flag set later by the phone
 * check. isValid needs both code 0 and a current time before the expiry; for example, exp 180
 * parsed at time T stays valid until T + 180,000 ms. toJson feeds the error statistics, and
 * toString is the text passed to pre-login listeners. Only fromResponse sets an expiry, so a
 * status built by any constructor alone is never valid.
 */
package cn.m4399.operate.account.onekey.cu;

import androidx.annotation.NonNull;

import model.Result;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Store cu pre-login result.
 */
class CuPreLoginStatus {
    final int code;
    String msg;
    int status;
    String fakeMobile;
    String accessCode;
    /**
     * Wall-clock time in milliseconds; it stays 0 unless fromResponse parses the reply.
     */
    long expireTime;
    String seq;
    boolean newer;

    static CuPreLoginStatus fromResponse(int code, String msg, int status, String seq, Object response) {
        CuPreLoginStatus resp = new CuPreLoginStatus(code, msg, status, seq);
        try {
            // A null response becomes the text "null", which is not a JSON object. The exception
            // is then caught, so the status keeps its code but no expiry and can never be valid.
            JSONObject data = new JSONObject(String.valueOf(response));
            resp.fakeMobile = data.optString("fakeMobile");
            resp.accessCode = data.optString("accessCode");
            // exp is the seconds the access code stays valid (180 when missing).
            resp.expireTime = System.currentTimeMillis() + data.optLong("exp", 180L) * 1000L;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return resp;
    }

    /**
     * Uses putOpt, so null values such as a missing message are left out; exp here is the absolute
     * expiry time, not the seconds that were received.
     */
    String toJson() {
        JSONObject obj = new JSONObject();
        try {
            obj.putOpt("code", code);
            obj.putOpt("msg", msg);
            obj.putOpt("status", status);
            obj.putOpt("seq", seq);

            JSONObject data = new JSONObject();
            data.putOpt("fakeMobile", fakeMobile);
            data.putOpt("accessCode", accessCode);
            data.putOpt("exp", expireTime);
            obj.putOpt("response", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return obj.toString();
    }

    /**
     * Used by CuPreLoginHelper.reset; the non-zero code keeps it invalid.
     */
    CuPreLoginStatus() {
        code = 80104;
    }

    CuPreLoginStatus(int code, String msg, int status, String seq) {
        this.code = code;
        this.msg = msg;
        this.status = status;
        this.seq = seq;
    }

    /**
     * Used when the phone check fails; status, seq and expireTime keep their defaults.
     */
    CuPreLoginStatus(Result<?> rsp) {
        code = rsp.getCode();
        msg = rsp.getMsg();
    }

    boolean isValid() {
        return code == 0 && System.currentTimeMillis() < expireTime;
    }

    @NonNull
    @Override
    public String toString() {
        return "UcPreLoginStatus{" +
                "code=" + code +
                ", status=" + status +
                ", msg='" + msg + '\'' +
                ", resFakeMobile='" + fakeMobile + '\'' +
                ", resAccessCode='" + accessCode + '\'' +
                ", resExp=" + expireTime +
                ", seq='" + seq + '\'' +
                '}';
    }
}

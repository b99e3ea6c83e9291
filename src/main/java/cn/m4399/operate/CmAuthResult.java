package cn.m4399.operate;

import androidx.annotation.NonNull;

import org.json.JSONObject;

/**
 * The result of a China Mobile auth page: resultCode (103000 = ok, 200020 = cancelled), desc and
 * the token.
 */
class CmAuthResult {
    int code = 80101;
    String message = "";
    String accessToken = "";

    static CmAuthResult parse(JSONObject data) {
        CmAuthResult result = new CmAuthResult();
        if (data == null) {
            return result;
        }
        result.code = CodeMapper.mapCode(data.optInt("resultCode", 80101), 80101);
        result.message = data.optString("desc", "");
        result.accessToken = data.optString("token", "");
        return result;
    }

    boolean isSuccess() {
        return code == 0 && !accessToken.isEmpty();
    }

    /**
     * Whether the page closes on this failure: it does unless the user can still act on it.
     */
    boolean needsDismiss() {
        return !isSuccess();
    }

    @NonNull
    @Override
    public String toString() {
        return "CmAuthResult{code=" + code + ", message='" + message + "'}";
    }
}

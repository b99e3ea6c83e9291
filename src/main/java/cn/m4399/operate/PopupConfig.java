/*
 * Parses a popup response: the body must have code 200 and a result, then content, popup id,
 * last-shown value and transparency are read.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import org.json.JSONObject;

public class PopupConfig implements
        ResponseParser {
    public String content;
    public String popupId;
    public int lastShown;
    /**
     * Stays 0.6 when the body has no transparency or an empty one.
     */
    public float transparency = .6f;

    @Override
    public boolean isSuccess(int status, JSONObject body) {
        return new CodeCheckMatcher().expect(200, "code").require("result").matches(body);
    }

    @Override
    public void parse(JSONObject body) {
        content = body.optString("content");
        popupId = body.optString("popup_id", "");
        // 0 when the key is absent or not numeric.
        lastShown = body.optInt("last");
        String trans = body.optString("transparency");
        if (!TextUtils.isEmpty(trans)) {
            // A non-numeric string makes parseFloat throw NumberFormatException.
            transparency = Float.parseFloat(trans);
        }
    }
}

/*
 * Holds the server answer that decides which verification dialog appears. parse copies the url,
 * the ab id and the first configured button, then maps the server's type code onto the internal
 * type that VerifyDialogs switches on.
 */
package cn.m4399.operate.account.verify;

import androidx.annotation.NonNull;

import org.json.JSONArray;
import org.json.JSONObject;

public class VerifyModel {
    // 请求接口的url
    protected String url;
    protected String abId;
    // 判断显示哪类弹窗
    protected int type;
    protected String message;
    // 按钮弹窗的内容
    protected String content;
    // 按钮弹窗的按钮
    protected String buttonText;
    protected String buttonAction;

    public void parse(JSONObject json, String message) {
        this.message = message;
        url = json.optString("url");
        abId = json.optString("ab_id");

        JSONObject config = json.optJSONObject("config");
        if (config != null) {
            content = config.optString("content");
            JSONArray buttons = config.optJSONArray("buttons");
            // Only the first button is read. If the buttons array is missing or empty, buttonText
            // and buttonAction stay null.
            if (buttons != null && buttons.length() > 0) {
                buttonText = buttons.optJSONObject(0).optString("name");
                buttonAction = buttons.optJSONObject(0).optString("func");
            }
        }
        // optInt gives 0 when type is absent, so a missing type takes the click-or-block branch.
        // url cannot be null here because optString returns an empty string for a missing key.
        int jsonType = json.optInt("type");
        if (jsonType == 0) {
            if (url.contains("click-get.html")) {
                this.type = 3;
            } else {
                this.type = 2;
            }
        } else if (jsonType == 1) {
            this.type = 1;
        } else if (jsonType == 2) {
            this.type = 4;
        } else if (jsonType == 3) {
            this.type = 5;
        } else {
            // Unknown codes map to 1, the same as server type 1, and VerifyDialogs opens the SMS
            // dialog for that.
            this.type = 1;
        }
    }

    @Override
    @NonNull
    public String toString() {
        // The url field is printed under the label api, and the content and button fields are left
        // out.
        return "VerifyModel{" +
                "type=" + type +
                ", api='" + url + '\'' +
                ", abId='" + abId + '\'' +
                ", message='" + message + '\'' +
                '}';
    }
}

package cn.m4399.operate;

import org.json.JSONObject;

/**
 * A button the server describes: its text and the link it opens.
 */
public class ButtonInfo {
    public String text = "";
    public String url = "";

    /**
     * A null object leaves the fields as they are.
     */
    public void parse(JSONObject json) {
        if (json == null) {
            return;
        }
        text = json.optString("text", text);
        url = json.optString("url", url);
    }

    public ButtonInfo parseJson(JSONObject json) {
        parse(json);
        return this;
    }

    public String getText() {
        return text;
    }
}

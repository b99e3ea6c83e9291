/*
 * Parses an under-age tip response with a title, tip text and two buttons. isSuccess accepts a
 * body whose code field is 200 and that has a result field; parse then reads the values, using
 * empty strings for missing text.
 */
package cn.m4399.operate;

import org.json.JSONObject;

/**
 * Under-age tip parsed from a JSON response.
 */
public class UnderAgeTipInfo implements ResponseParser {

    private String title;
    private String underAgeTip;
    private ButtonInfo okButton;
    private ButtonInfo cancelButton;

    @Override
    public boolean isSuccess(int httpCode, JSONObject json) {
        return new CodeCheckMatcher()
                .expect(200, "code")
                .require("result")
                .matches(json);
    }

    @Override
    public void parse(JSONObject json) {
        this.title = json.optString("title", "");
        this.underAgeTip = json.optString("under_age_tip", "");
        // A missing button object gives null from optJSONObject, which is passed to parseJson as
        // is.
        this.okButton = new ButtonInfo().parseJson(json.optJSONObject("btn_ok"));
        this.cancelButton = new ButtonInfo().parseJson(json.optJSONObject("btn_cancel"));
    }

    public ButtonInfo getCancelButton() {
        return cancelButton;
    }

    public ButtonInfo getOkButton() {
        return okButton;
    }

    public String getUnderAgeTip() {
        return underAgeTip;
    }

    public String getTitle() {
        return title;
    }
}

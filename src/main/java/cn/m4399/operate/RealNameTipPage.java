/*
 * Reads one real-name tip page from the server's JSON into public fields for the page to use.
 * isSuccess checks the answer's shape. parse then copies flat keys with fallbacks and fills each
 * nested link, button, switch-account and law object from its own key. Nested parsing goes through
 * ForumInfo, ButtonInfo and the two nested types here.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Page config returned by the server.
 */
public class RealNameTipPage implements ResponseParser {
    public int type;
    // 是否只展示一次
    public boolean onlyFirst;
    public String id;
    public String title;
    public String childFunc;
    public String funcName;
    public String content;
    public ForumInfo link;
    public ForumInfo authLink;
    public String tips;
    // 输入框
    public String idcardPlaceholder;
    public String namePlaceholder;
    public String labelIdcard;
    public String labelName;
    public String idcardExample;
    public String nameExample;
    // 按钮
    public ButtonInfo closeButton;
    public int errTipsIcon;
    public int idcardLimit;
    public int nameLimit;
    public ButtonInfo buttons;
    // 错误提示语
    public String errTips;
    /**
     * Kept at 0.6 when transparency is missing or empty.
     */
    public float transparency = 0.6f;
    public SwitchAccountButton switchAccountButton;
    // 充值换号
    public SwitchAccountButton paySwitchAccountButton;
    public LawContent lawContent;

    public int sort;

    @Override
    public boolean isSuccess(int code, JSONObject object) {
        // An answer passes only with code equal to 200 and a result key present.
        return new CodeCheckMatcher().expect(200, "code")
                .require("result")
                .matches(object);
    }

    @Override
    public void parse(JSONObject object) {
        // True only when only_first is exactly 1.
        onlyFirst = object.optInt("only_first") == 1;
        // Keys read without a fallback still give "" when missing, though a JSON null value
        // becomes the text "null".
        id = object.optString("id");
        childFunc = object.optString("child_func");
        title = object.optString("title");
        funcName = object.optString("funcname");
        content = object.optString("content");
        // optString gives "" for missing keys, so every string field is non-null after parse.
        tips = object.optString("tips", "");
        idcardPlaceholder = object.optString("input_idcard_placeholder", "");
        namePlaceholder = object.optString("input_name_placeholder", "");
        labelIdcard = object.optString("label_idcard", "");
        labelName = object.optString("label_name", "");
        nameExample = object.optString("name_example", "");
        idcardExample = object.optString("idcard_example", "");
        sort = object.optInt("sort", 0);
        type = object.optInt("type", 0);
        //错误提示icon
        errTipsIcon = object.optInt("err_tips_icon", 0);

        // optInt also falls back to 0 for a value that is neither a number nor a numeric string,
        // so "abc" reads as 0.
        nameLimit = object.optInt("input_name_limit", 0);
        idcardLimit = object.optInt("input_idcard_limit", 0);
        //错误提示语
        errTips = object.optString("err_tips", "");
        // optString turns a numeric value into text too, so both 0.8 and "0.8" set transparency to
        // 0.8.
        String transparencyStr = object.optString("transparency");
        if (!TextUtils.isEmpty(transparencyStr)) {
            // A non-numeric value throws NumberFormatException out of parse.
            transparency = Float.parseFloat(transparencyStr);
        }
        // Nested objects are always created, even when absent, so callers need not check for null.
        link = new ForumInfo();
        JSONObject linkObj = object.optJSONObject("link");
        if (linkObj != null) {
            link.parse(linkObj);
        }
        authLink = new ForumInfo();
        // The JSON key is aut_link, and its object fills authLink.
        JSONObject authLinkObj = object.optJSONObject("aut_link");
        if (authLinkObj != null) {
            authLink.parse(authLinkObj);
        }

        closeButton = new ButtonInfo();
        JSONObject cBtnObj = object.optJSONObject("close_button");
        if (cBtnObj != null) {
            closeButton.parse(cBtnObj);
        }

        buttons = new ButtonInfo();
        JSONArray btnArray = object.optJSONArray("buttons");
        if (btnArray != null) {
            // Only the first element of buttons is used.
            JSONObject btnObj = btnArray.optJSONObject(0);
            // An empty array, or a first element that is not an object, hands null to
            // ButtonInfo.parse.
            buttons.parse(btnObj);
        }
        switchAccountButton = new SwitchAccountButton();
        JSONObject switchAccountObj = object.optJSONObject("switch_account_button");
        if (switchAccountObj != null) {
            switchAccountButton.parse(switchAccountObj);
        }
        paySwitchAccountButton = new SwitchAccountButton();
        // Same shape as switch_account_button, read from its own key for the pay case.
        JSONObject paySwitchAccountObj = object.optJSONObject("pay_switch_account_button");
        if (paySwitchAccountObj != null) {
            paySwitchAccountButton.parse(paySwitchAccountObj);
        }
        // When law_content is absent, the LawContent fields stay null.
        lawContent = new LawContent();
        JSONObject lawObj = object.optJSONObject("law_content");
        if (lawObj != null) {
            lawContent.parseLaw(lawObj);
        }
    }

    /**
     * A present law_content sets all four fields, with "" for each missing key.
     */
    public static class LawContent {
        public String content;
        public String title;
        public String url;
        public String linkText;

        /**
         * This is private, yet RealNameTipPage.parse can call it, because Java gives an enclosing
         * class access to its nested class's private members.
         */
        private void parseLaw(JSONObject jsonObject) {
            if (jsonObject == null) {
                return;
            }
            this.content = jsonObject.optString("content", "");
            this.title = jsonObject.optString("title", "");
            this.url = jsonObject.optString("url", "");
            this.linkText = jsonObject.optString("link_txt", "");
        }
    }

    /**
     * Adds a show flag to ButtonInfo's fields.
     */
    public static class SwitchAccountButton extends ButtonInfo {
        public boolean show;

        @Override
        public void parse(JSONObject jsonObject) {
            // A null object leaves show false and the inherited fields untouched.
            if (jsonObject == null) {
                return;
            }
            // ButtonInfo's fields are read first. show accepts a boolean or the strings "true" and
            // "false" in any case, so a numeric 1 leaves it false.
            super.parse(jsonObject);
            // False when the key is missing.
            this.show = jsonObject.optBoolean("show");
        }
    }
}

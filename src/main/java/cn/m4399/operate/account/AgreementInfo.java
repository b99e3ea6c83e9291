/*
 * Parses the agreement-dialog response. isSuccess accepts a body whose code field is 200 and which
 * contains a result entry. parse copies the text fields and the two buttons' name and func strings
 * into package-private fields that AgreementDialog reads.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.CodeCheckMatcher;
import cn.m4399.operate.ResponseParser;

import org.json.JSONObject;

/**
 * 协议信息
 */
class AgreementInfo implements ResponseParser {
    String title;
    String content;

    String cancelName;
    String cancelFunc;
    String okName;
    String okFunc;

    String tips;
    String read;

    @Override
    public boolean isSuccess(int httpStatus, JSONObject body) {
        return new CodeCheckMatcher()
                .expect(200, "code")
                .require("result")
                .matches(body);
    }

    @Override
    public void parse(JSONObject data) {
        title = data.optString("title");
        content = data.optString("content");
        tips = data.optString("tips");
        read = data.optString("read");

        JSONObject btnOk = data.optJSONObject("btn_ok");
        // If btn_ok is missing, okName and okFunc both stay null, and AgreementDialog then passes
        // null as the button text.
        okName = btnOk == null ? null : btnOk.optString("name");
        okFunc = btnOk == null ? null : btnOk.optString("func");

        JSONObject btnCancel = data.optJSONObject("btn_cancel");
        cancelName = btnCancel == null ? null : btnCancel.optString("name");
        cancelFunc = btnCancel == null ? null : btnCancel.optString("func");
    }
}

/*
 * Holds the review-prompt settings read from a server reply. isSuccess accepts a reply only when
 * its code field is 200 and a result is present. parse then fills the fields, preferring the auto
 * section over the manual one for the counters, delay cycle, message and up to three buttons, and
 * reading the two toast texts from a separate comment section.
 */
package comment;

import cn.m4399.operate.CodeCheckMatcher;
import cn.m4399.operate.ResponseParser;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

class CommentConfig implements ResponseParser, Serializable {
    /**
     * One button's label and action name. Both stay null until parseButton runs on a non-null
     * object, and the dialog hides any button whose label is null or empty.
     */
    static class ButtonConfig implements Serializable {
        String label;
        String function;

        private void parseButton(JSONObject object) {
            if (object == null) {
                return;
            }

            label = object.optString("name");
            function = object.optString("func");
        }
    }

    ButtonConfig topButton;
    ButtonConfig negativeButton;
    ButtonConfig positiveButton;

    String notCommentText;
    String commentSuccessText;

    boolean showClose;
    String content;

    //弹窗执行的总次数
    int times;
    //弹窗提示不再提示的总次数
    int maxNotPromptTimes;
    //时间周期
    int cycle;

    /**
     * The three buttons are created again before the array is checked, so a reply with no buttons
     * array leaves three buttons with null labels, which the dialog hides.
     */
    private void parseConfig(JSONObject object) {
        times = object.optInt("times");//弹窗执行的总次数
        maxNotPromptTimes = object.optInt("total_times");//弹窗提示不再提示的总次数
        cycle = object.optInt("cycle");//时间周期
        content = object.optString("content");

        // The close icon is shown whenever a btn_x object is present; its contents are not read.
        showClose = object.optJSONObject("btn_x") != null;
        JSONArray array = object.optJSONArray("buttons");
        topButton = new ButtonConfig();
        negativeButton = new ButtonConfig();
        positiveButton = new ButtonConfig();

        if (array == null) {
            return;
        }

        // Buttons are matched by position: index 0 is the top button, 1 the negative and 2 the
        // positive. Entries past the third are ignored.
        if (array.length() > 0) {
            topButton.parseButton(array.optJSONObject(0));
        }
        if (array.length() > 1) {
            negativeButton.parseButton(array.optJSONObject(1));
        }
        if (array.length() > 2) {
            positiveButton.parseButton(array.optJSONObject(2));
        }
    }

    @Override
    public boolean isSuccess(int code, JSONObject info) {
        return new CodeCheckMatcher()
                .expect(200, "code")
                .require("result")
                .matches(info);
    }

    @Override
    public void parse(JSONObject record) {
        if (record == null) {
            return;
        }

        JSONObject recordAuto = record.optJSONObject("auto");
        JSONObject recordManual = record.optJSONObject("manual");

        // When both sections exist only auto is read; with neither, the counters stay 0 and the
        // buttons stay null.
        if (recordAuto != null) {
            parseConfig(recordAuto);
        } else if (recordManual != null) {
            parseConfig(recordManual);
        }

        // parse CommentState
        JSONObject commentState = record.optJSONObject("comment");
        if (commentState != null) {
            //评论替换文案（两种不同结果弹出吐司文案）
            notCommentText = commentState.optString("not_comment");
            commentSuccessText = commentState.optString("comment_success");
        }
    }
}

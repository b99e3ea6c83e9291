/*
 * Parses the server's authentication response into an internal status code, drawer texts and
 * button models, and derives dialogType, which DialogFactory uses to pick the dialog variant.
 * isSuccess accepts or rejects the raw response. parse maps the server status, reads the optional
 * config object and builds its buttons through parseButton and parseComplexButton. It then picks
 * the layout type from the main button's func and links and from whether an other link exists.
 */
package cn.m4399.operate.main.authenticate;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import cn.m4399.operate.CodeCheckMatcher;
import cn.m4399.operate.ResponseParser;

import org.json.JSONArray;
import org.json.JSONObject;

class AuthConfig implements ResponseParser {
    // 认证状态
    int status;
    // 显示配置
    int dialogType;
    // 抽屉标题
    String title;
    // 抽屉文本
    String content;
    // 抽屉提示
    String tips;
    // 跳过按钮
    Button2 skipButton;
    // 其他链接按钮
    ComplexButton otherLink;
    // 抽屉关闭按钮
    Button2 closeButton;
    // 抽屉主按钮
    ComplexButton mainButton;

    @Override
    public boolean isSuccess(int code, JSONObject object) {
        // The HTTP code must be 200, and the body must also satisfy a matcher built with
        // expect(200, "code") and require("result"); a non-200 HTTP code fails before the body is
        // looked at.
        return code == 200 && new CodeCheckMatcher()
                .expect(200, "code")
                .require("result")
                .matches(object);
    }

    @Override
    public void parse(JSONObject data) {
        // A missing status field reads as 0 through optInt, so it lands in the final branch of
        // mapStatus and becomes 51.
        status = mapStatus(data.optInt("status"));
        // This default only survives when the response has no config object; such a config leaves
        // mainButton null, so AuthFlow ends with 57 before any dialog is built.
        dialogType = 4;

        JSONObject config = data.optJSONObject("config");
        if (config != null) {
            this.title = config.optString("title");
            this.content = config.optString("content");
            this.tips = config.optString("tips");
            this.skipButton = parseButton(config.optJSONObject("btn_skip"));
            this.otherLink = parseComplexButton(config.optJSONObject("other_link"));
            this.closeButton = parseButton(config.optJSONObject("btn_x"));

            JSONArray buttons = config.optJSONArray("buttons");
            if (buttons != null) {
                // Only the first entry of buttons is read; an empty array makes optJSONObject(0)
                // return null and leaves mainButton null.
                this.mainButton = parseComplexButton(buttons.optJSONObject(0));
            }

            // 根据主按钮以及按钮链接的个数确定配置类型
            dialogType = 2;
            // Precedence, from highest: an other link forces 4; otherwise a second link on the
            // main button forces 3; otherwise pending status 54 gives 1 for a close main button or
            // 4 for any other; otherwise 2, which is also kept when there is no main button.
            // Example: status 54 with func close and no other link gives 1, since close buttons
            // never get links.
            if (mainButton != null) {
                if (status == 54) {
                    if (mainButton.isClose()) {
                        dialogType = 1;
                    } else {
                        dialogType = 4;
                    }
                }

                if (mainButton.hasSecondLink()) {
                    dialogType = 3;
                }
            }

            // Checked last, so an other link overrides every earlier choice.
            if (otherLink != null) {
                dialogType = 4;
            }
        }
    }

    /**
     * Returns null for a missing JSON object, which callers read as an absent button; a missing
     * name or func reads as an empty string.
     */
    Button2 parseButton(JSONObject button) {
        Button2 b = null;
        if (button != null) {
            b = new Button2();
            b.name = button.optString("name");
            b.func = button.optString("func");
        }
        return b;
    }

    ComplexButton parseComplexButton(JSONObject jo) {
        ComplexButton button = null;
        if (jo != null) {
            button = new ComplexButton();
            button.name = jo.optString("name");
            button.func = jo.optString("func");

            // close 不需要设置链接参数
            if ("close".equals(button.func)) {
                // A close button returns here with both links null, which is why hasSecondLink is
                // false for it and why a pending close button can end as type 1.
                return button;
            }

            // Only the first two url entries become links; further entries are ignored, and an
            // empty or missing array leaves both links null.
            JSONArray url = jo.optJSONArray("url");
            if (url != null) {
                final int size = url.length();
                if (size > 0) {
                    JSONObject jsonLink = url.optJSONObject(0);
                    button.firstLink = new Link(jsonLink.optString("type"), jsonLink.optString("value"));
                }
                if (size > 1) {
                    JSONObject jsonLink = url.optJSONObject(1);
                    button.secondLink = new Link(jsonLink.optString("type"), jsonLink.optString("value"));
                }
            }
        }
        return button;
    }

    /**
     * @param stateCode 服务端状态
     * @return 1 映射为已通过, 2 映射为待审核, 其余映射为 51
     */
    private int mapStatus(int stateCode) {
        // These internal codes are what AuthFlow and the dialogs compare against: 50 ends the flow
        // at once, and 54 chooses between the audit and or layouts.
        if (stateCode == 1) {
            return 50;
        } else if (stateCode == 2) {
            return 54;
        } else {
            return 51;
        }
    }

    /**
     * LogicDialog uses this to decide whether the dialog can be cancelled.
     */
    boolean hasSkipButton() {
        return skipButton != null;
    }

    /**
     * Model for the main button and the other-link button: it holds up to two links read from url.
     * AndDialog runs both links in order, while UnaryDialog and OrDialog only use firstLink.
     */
    static class ComplexButton extends Button2 {
        Link firstLink;
        Link secondLink;
        String type;

        boolean hasSecondLink() {
            return secondLink != null;
        }

        boolean isClose() {
            return TextUtils.equals(this.func, "close");
        }

        @NonNull
        @Override
        public String toString() {
            return "BtnComplex{" +
                    "name='" + name + '\'' +
                    ", func='" + func + '\'' +
                    ", firstLink=" + firstLink +
                    ", secondLink=" + secondLink +
                    ", type='" + type + '\'' +
                    '}';
        }
    }

    static class Button2 {
        String name;
        String func;
    }

    /**
     * type chooses the step in AuthStep.createStep, and value is handed to that step as its link.
     */
    static class Link {
        String type;
        String value;

        public Link(String type, String value) {
            this.type = type;
            this.value = value;
        }
    }
}

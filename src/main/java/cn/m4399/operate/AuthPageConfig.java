package cn.m4399.operate;

import android.view.View;

import java.util.HashMap;
import java.util.Map;

/**
 * The options of a one-key login page: the privacy text and its checked state, the extra buttons,
 * the layouts, theme, animations and the extra parameters of the passport exchange. Each value has
 * a default, so a new object serves as it is.
 */
public class AuthPageConfig {
    private boolean checked;
    private PrivacyProtocols privacy;
    private Button[] buttons;
    private final Map<String, String> params = new HashMap<>();
    private int logoRes;

    /**
     * An extra view on the auth page (its id in the page layout) and what a tap on it does.
     */
    public static class Button {
        public final int id;
        public final View.OnClickListener listener;

        public Button(int id, View.OnClickListener listener) {
            this.id = id;
            this.listener = listener;
        }
    }

    public AuthPageConfig setChecked(boolean checked) {
        this.checked = checked;
        return this;
    }

    public AuthPageConfig setPrivacy(PrivacyProtocols privacy) {
        this.privacy = privacy;
        return this;
    }

    public AuthPageConfig setButtons(Button... buttons) {
        this.buttons = buttons;
        return this;
    }

    public AuthPageConfig putParam(String key, String value) {
        params.put(key, value);
        return this;
    }

    public Button[] getButtons() {
        return buttons;
    }

    public boolean isPrivacyChecked() {
        return checked;
    }

    /**
     * The privacy text; without one set, the operator's own terms in the basic sentence.
     */
    public PrivacyProtocols getPrivacyPolicy() {
        if (privacy == null) {
            privacy = new PrivacyProtocols(ResourceHelper.getStringId("m4399_login_account_privacy_basic"),
                    new PrivacyProtocols.OperatorPrivacy(0));
        }
        return privacy;
    }

    /**
     * The check of the options before a login: a string resource id of the fault, or 0.
     */
    public int getCheckResult() {
        return getPrivacyPolicy().getErrorResId();
    }

    public Map<String, String> getParams() {
        return params;
    }

    public Map<String, String> getExtraParams() {
        return params;
    }

    /**
     * Whether a failed login closes the carrier's page.
     */
    public boolean finishOnFailure() {
        return true;
    }

    public int getLogoRes() {
        return logoRes;
    }

    public int getStatusBarColor() {
        return ResourceHelper.getColor(ResourceHelper.getColorId("m4399_ope_color_333333"));
    }

    public int getStyle() {
        return getStatusBarColor();
    }

    public boolean isForceLogin() {
        return false;
    }

    public int getLayoutId() {
        return ResourceHelper.getLayoutId("ct_account_auth_activity");
    }

    public int getPrivacyDialogLayoutId() {
        return ResourceHelper.getLayoutId("ct_account_privacy_dialog");
    }

    public int getDialogLayout() {
        return getPrivacyDialogLayoutId();
    }

    public int getWebviewLayoutId() {
        return ResourceHelper.getLayoutId("ct_account_privacy_webview_activity");
    }

    public int getLoginLayoutResId() {
        return ResourceHelper.getLayoutId("unicom_account_login_activity");
    }

    public int getPrivacyLayoutResId() {
        return ResourceHelper.getLayoutId("unicom_account_privacy_activity");
    }

    /**
     * The layout whose views' attributes theme the China Mobile auth page.
     */
    public int getThemeAttrs() {
        return ResourceHelper.getLayoutId("umcsdk_auth_layout_4399");
    }

    public int getExtendView() {
        return ResourceHelper.getLayoutId("m4399_ope_onekey_extend_view");
    }

    public int getWebBackColor() {
        return ResourceHelper.getColor(ResourceHelper.getColorId("m4399_ope_color_333333"));
    }

    public int getEnterAnim() {
        return ResourceHelper.getAnimId("m4399_ope_support_slide_in_right");
    }

    public int getExitAnim() {
        return ResourceHelper.getAnimId("m4399_ope_support_slide_out_left");
    }

    public int getCloseEnterAnim() {
        return ResourceHelper.getAnimId("m4399_ope_support_slide_in_left");
    }

    public int getCloseExitAnim() {
        return ResourceHelper.getAnimId("m4399_ope_support_slide_out_right");
    }

    public int getStartEnterAnim() {
        return getEnterAnim();
    }

    public int getStartExitAnim() {
        return getExitAnim();
    }

    public int getFinishEnterAnim() {
        return getCloseEnterAnim();
    }

    public int getFinishExitAnim() {
        return getCloseExitAnim();
    }
}

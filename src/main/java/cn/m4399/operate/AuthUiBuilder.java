/*
 * Builds the login page setup on a shared LoginUiConfig.Builder. buildAuthPage first parses the
 * theme attributes into the attribute holder fields, then sets fixed page options and calls
 * applyNavigation, applyLoginLayout, applyLoadingDialog, applyPrivacy and applyWebView in that
 * order, each copying holder values into the builder. The apply methods only see parsed values
 * after that parse has run. applyExtendView works on an activity that already shows the page: it
 * positions the extend container below the login button, makes the nav return view quit the login
 * page, inflates the custom extend view, and returns the same builder.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

import app.dialog.LoadingDialog;

public class AuthUiBuilder {
    /**
     * Every holder except webConfig is filled by viewBuilder.parse in buildAuthPage; webConfig
     * only receives the back color in applyWebView.
     */
    final NavBarAttr navConfig = new NavBarAttr();
    final TopAreaAttr topConfig = new TopAreaAttr();
    final LoginButtonAttr loginButtonAttr = new LoginButtonAttr();
    final PrivacyCheckBox checkBoxAttr = new PrivacyCheckBox();
    final PrivacyTextAttr privacyTextAttr = new PrivacyTextAttr();
    final WebTitleAttr webConfig = new WebTitleAttr();
    final LoadingIconAttrReader loadingIconAttr = new LoadingIconAttrReader();
    private final XmlViewParser viewBuilder = new XmlViewParser();
    /**
     * buildAuthPage configures this one builder, and applyExtendView returns it.
     */
    private final LoginUiConfig.Builder authBuilder = new LoginUiConfig.Builder();

    /**
     * contentView is null when the layout has no extend container; it is still passed on to
     * ExtendViewInflater.inflate.
     */
    public LoginUiConfig.Builder applyExtendView(Activity activity, AuthPageConfig config) {
        ViewGroup contentView = activity.findViewById(ResourceHelper.viewId("ct_account_extend_view_container"));
        if (contentView != null) {
            ViewGroup.LayoutParams layoutParams = contentView.getLayoutParams();
            if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) layoutParams;
                // The number and the button both sit at offsetY (see applyLoginLayout), so this
                // places the container 24 dp below the button's bottom edge. For example, offsetY
                // 200 and buttonHeight 44 give 268 dp before conversion to pixels. The margin is
                // set only when the params are MarginLayoutParams.
                marginLayoutParams.topMargin = DimensionUtils.dpToPx(topConfig.offsetY + topConfig.buttonHeight + 24);
                contentView.setLayoutParams(marginLayoutParams);
            }
        }
        View viewReturn = activity.findViewById(ResourceHelper.viewId("ct_account_nav_return"));
        if (viewReturn != null) {
            viewReturn.setClickable(true);
            viewReturn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closes the login page through a newly created login helper rather than
                    // finishing this activity directly.
                    CmUnionLogin.createLoginHelper().quitLoginPage();
                }
            });
        }

        // 解析自定义布局
        ExtendViewInflater.inflate(contentView, config.getExtendView());

        return authBuilder;
    }

    void applyLoginLayout(LoginUiConfig.Builder authBuilder) {
        // The number reuses the login button's text color, and the number and button share one Y
        // offset. Button margins add the top area margin and the button's own margin, so 16 and 8
        // give 24 on that side.
        authBuilder.setNumberColor(loginButtonAttr.textColor)
                .setNumberSize(topConfig.numberSize)
                .setLoginButtonText(loginButtonAttr.buttonText, loginButtonAttr.textColor, loginButtonAttr.buttonTextSize, false)
                .setNumberOffsetY(topConfig.offsetY)
                .setLoginButtonOffsetY(topConfig.offsetY)
                .setLoginButtonSize(-1, topConfig.buttonHeight).setLoginButtonMargin(topConfig.marginLeft + loginButtonAttr.marginLeft, topConfig.marginRight + loginButtonAttr.marginRight);
    }

    void applyWebView(LoginUiConfig.Builder authBuilder, int backColor) {
        // The back color goes into webConfig before its title bar and title text colors are read
        // below.
        webConfig.applyBackColor(backColor);

        // The return view is given by its id name as a string, not as a resolved id.
        authBuilder.setWebTitleLayout(ResourceHelper.layoutId("umcsdk_title_layout"), "ct_account_webview_return")
                .setWebTitleBarColor(webConfig.titleBarColor)
                .setWebTitleTextColor(webConfig.titleTextColor);
    }

    void applyPrivacy(LoginUiConfig.Builder authBuilder, boolean autoCheck, PrivacyProtocols policy) {
        // The check box images are drawn at a fixed 16 by 16, and the initial checked state comes
        // from autoCheck.
        authBuilder.setCheckedImage(checkBoxAttr.imgChecked)
                .setUncheckedImage(checkBoxAttr.imgUnchecked)
                .setCheckBoxImages(checkBoxAttr.imgChecked, checkBoxAttr.imgUnchecked, 16, 16)
                .setPrivacyChecked(autoCheck);

        // privacyTextAttr is filled from the policy before its text, names and URLs are read. Clause
        // slots 0 to 3 are passed in order.
        privacyTextAttr.applyConfig(policy);
        authBuilder.setPrivacyClauses(privacyTextAttr.text,
                        privacyTextAttr.getPrivacyName(0), privacyTextAttr.getPrivacyUrl(0),
                        privacyTextAttr.getPrivacyName(1), privacyTextAttr.getPrivacyUrl(1),
                        privacyTextAttr.getPrivacyName(2), privacyTextAttr.getPrivacyUrl(2),
                        privacyTextAttr.getPrivacyName(3), privacyTextAttr.getPrivacyUrl(3))
                .setPrivacyText(privacyTextAttr.textSize, privacyTextAttr.textColor, privacyTextAttr.getOpColor(), false, false)
                .setPrivacyClauseColor(privacyTextAttr.textColor, privacyTextAttr.getApColor());

        // Margins, offset and alignment are fixed values here, not theme attributes. The toast
        // text comes from a string resource.
        authBuilder.setPrivacyMargin(16, 16)
                .setPrivacyOffsetY(24)
                .setPrivacyAlignment(0)
                .setUncheckedToast(ResourceHelper.getString(ResourceHelper.stringId("cmsdk_privacy_unchecked_toast")))
                .setClauseQuoted(false);
    }

    public void buildAuthPage(AuthPageConfig config) {
        // This parse must run before the apply calls below, because they read the holders it
        // fills.
        viewBuilder.parse(config.getThemeAttrs(),
                navConfig, topConfig, loginButtonAttr, loadingIconAttr, this.checkBoxAttr, this.privacyTextAttr);
        // The page options set here (full screen, back press, theme, layout, status bar 0x333333)
        // do not depend on the theme attributes.
        this.authBuilder.setFullScreen(true)
                .setBackPressedEnabled(true)
                .setThemeId(android.R.style.Theme_Light_NoTitleBar_Fullscreen)
                .setAuthLayout(ResourceHelper.layoutId("umcsdk_auth_layout_4399"))
                .setStatusBar(0x333333, true);

        applyNavigation(this.authBuilder);
        applyLoginLayout(this.authBuilder);
        applyLoadingDialog(this.authBuilder);
        // 设置隐私栏属性
        applyPrivacy(this.authBuilder, config.isPrivacyChecked(), config.getPrivacyPolicy());

        // webview activity 控件属性设置
        applyWebView(this.authBuilder, config.getWebBackColor());
    }

    void applyNavigation(LoginUiConfig.Builder authBuilder) {
        authBuilder.setNavColor(navConfig.color, true)
                .setNavTextSize(navConfig.textSize)
                .setNavTextColor(navConfig.textColor)
                .setWebNavTextColor(navConfig.textColor);
    }

    void applyLoadingDialog(LoginUiConfig.Builder authBuilder) {
        // The anonymous listener keeps its own dialog reference between onShow and onHide.
        authBuilder.setLoadingListener(new LoadingListener() {
            LoadingDialog loadingDialog;

            @Override
            public void onHide(Context context, JSONObject jsonObject) {
                // The reference is cleared after dismissing, so a repeated onHide does nothing.
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
            }

            @Override
            public void onShow(Context context, JSONObject jsonObject) {
                // The icon comes from the theme attributes parsed into loadingIconAttr.
                loadingDialog = new LoadingDialog(context, loadingIconAttr.iconRes);
                loadingDialog.show();
            }
        });
    }
}

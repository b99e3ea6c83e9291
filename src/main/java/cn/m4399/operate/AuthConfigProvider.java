/*
 * Turns the app's own login page description (cn.m4399.operate.AuthPageConfig) into the page and
 * view configurations that the carrier one-tap login SDK needs. buildPageConfig maps the layouts,
 * named view ids and transition animations. buildViewConfig inflates the same layout once to
 * inspect it, then sets the logo, the privacy text with clickable protocol links, and the click
 * handling for the login button and up to three custom buttons. Privacy links from both the text
 * and the consent dialog open the SDK's protocol webview through one helper. Only buildViewConfig
 * fills in hasOtherLoginWay, so read it after that call.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import app.login.Operator;
import app.login.PrivacyDialog;
import cn.com.chinatelecom.account.sdk.AuthPageConfig;
import cn.com.chinatelecom.account.sdk.AuthViewConfig;
import cn.com.chinatelecom.account.sdk.inter.OnViewClickListener;
import cn.com.chinatelecom.account.sdk.inter.UiHandler;
import cn.com.chinatelecom.account.sdk.ui.PrivacyWebviewActivity;

import java.util.ArrayList;
import java.util.List;

class AuthConfigProvider {
    /**
     * Detected operator, created on first use by getConfig and reused afterwards; here it only
     * supplies the default logo.
     */
    private Operator config;
    private final LayoutInflater inflater;
    /**
     * Becomes true when buildViewConfig finds the other-login view visible in the inflated layout;
     * nothing in this class sets it back to false.
     */
    boolean hasOtherLoginWay;

    AuthConfigProvider(LayoutInflater inf) {
        this.inflater = inf;
    }

    /**
     * Operator.detect() runs only on the first call that needs it, so a layout with its own logo
     * never triggers detection in this class.
     */
    private Operator getConfig() {
        if (config == null) {
            config = Operator.detect();
        }
        return config;
    }

    /**
     * The consent dialog and the privacy text spans both call this, so every protocol link opens
     * the same SDK webview page with the link's URL and name as extras.
     */
    private void startPrivacyWebview(Activity activity, PrivacyProtocols.LinkPrivacy privacy) {
        Intent intent = new Intent(activity, PrivacyWebviewActivity.class);
        intent.putExtra("privacyProtocolUrl", privacy.getUrl());
        intent.putExtra("privacyProtocolTitle", privacy.getName());
        activity.startActivity(intent);
    }

    /**
     * The SDK calls back only for registered ids: always the built-in login button, plus the ids
     * of the first three non-null custom buttons. With five buttons only buttons[0..2] are
     * registered, and a null entry among them is skipped without a later button taking its place.
     */
    private void bindClickListeners(AuthViewConfig.Builder viewConfigBuilder, cn.m4399.operate.AuthPageConfig uiConfig) {
        cn.m4399.operate.AuthPageConfig.Button[] buttons = uiConfig.getButtons();
        List<Integer> idList = new ArrayList<>();
        // 运营商默认的一键登录按钮id
        idList.add(ResourceHelper.getId("ct_account_login_btn"));
        if (buttons != null) {
            for (int i = 0; i < 3 && i < buttons.length; i++) {
                cn.m4399.operate.AuthPageConfig.Button button = buttons[i];
                if (button != null) {
                    idList.add(button.id);
                }
            }
        }

        viewConfigBuilder.setViewClickListener(idList, new OnViewClickListener() {
            @Override
            public void onClick(View view, final UiHandler uiHandler) {
                int id = view.getId();
                // The login button goes ahead only with consent. A ticked privacy checkbox lets
                // the SDK continue at once; otherwise a consent dialog is shown, and the SDK stays
                // paused until the user confirms.
                if (id == ResourceHelper.getId("ct_account_login_btn")) {
                    final CheckBox checkBox = (CheckBox) uiHandler.findViewById(ResourceHelper.getId("ct_auth_privacy_checkbox"));
                    if (checkBox.isChecked()) {
                        uiHandler.continueExecution();
                    } else {
                        final Activity source = (Activity) view.getContext();
                        // When the activity is no longer alive, no dialog is shown and
                        // continueExecution is never called, so the login does not proceed.
                        if (!ActivityUtils.isAlive(source)) {
                            return;
                        }
                        new PrivacyDialog(source, uiConfig) {
                            @Override
                            public void onConfirm() {
                                // Confirming counts as consent: the paused login resumes, and the
                                // checkbox is ticked so a later tap passes straight through.
                                uiHandler.continueExecution();
                                checkBox.setChecked(true);
                            }

                            @Override
                            public void onPrivacyLinkClick(Activity activity, PrivacyProtocols.LinkPrivacy privacy) {
                                startPrivacyWebview(activity, privacy);
                            }
                        }.show();
                    }
                } else if (buttons != null) {
                    for (cn.m4399.operate.AuthPageConfig.Button button : buttons) {
                        if (button != null && id == button.id) {
                            button.listener.onClick(view);
                            return;
                        }
                    }
                }
            }
        });
    }

    /**
     * 自定义 Logo 大小和显示效果
     */
    private void setLogo(AuthViewConfig.Builder viewConfigBuilder, cn.m4399.operate.AuthPageConfig uiConfig, ViewGroup containerView) {
        // The size comes from the layout params in the separately inflated container, so the logo
        // set through the SDK keeps the size the layout declares.
        ImageView logo = containerView.findViewById(ResourceHelper.getId("ct_account_app_logo"));
        ViewGroup.LayoutParams params = logo.getLayoutParams();
        // A logo resource from uiConfig takes priority. If there is none and the layout's
        // ImageView has no drawable, the operator's default logo is used. If the layout already
        // shows an image, the SDK is told nothing and that image stays.
        if (uiConfig.getLogoRes() != 0) {
            viewConfigBuilder.setLogoView(ResourceHelper.getId("ct_account_app_logo"), uiConfig.getLogoRes()
                    , params.width, params.height, false, 0);
        } else if (logo.getDrawable() == null) {
            viewConfigBuilder.setLogoView(ResourceHelper.getId("ct_account_app_logo")
                    , getConfig().getDefaultLogo(), params.width, params.height, false, 0);
        }
    }

    /**
     * 设置隐私栏文字及协议 webview 页的控件
     */
    private void setPrivacyText(AuthViewConfig.Builder viewConfigBuilder, cn.m4399.operate.AuthPageConfig uiConfig) {
        // getActivity yields null when the view's context is not an Activity.
        SpannableStringBuilder ssb =
                new PrivacyTextBuilder() {
                    @Override
                    public Activity getActivity(View view) {
                        if (view.getContext() instanceof Activity) {
                            return (Activity) view.getContext();
                        }
                        return null;
                    }

                    @Override
                    protected void onLinkClick(Activity activity, PrivacyProtocols.LinkPrivacy privacy) {
                        startPrivacyWebview(activity, privacy);
                    }
                }.build(uiConfig);
        viewConfigBuilder.setPrivacyTextView(ResourceHelper.getId("ct_auth_privacy_text"), ssb);
        // Also gives the SDK the ids of the nav bar and title views on its own protocol webview
        // page.
        viewConfigBuilder.setPrivacyWebviewActivity(ResourceHelper.getId("ct_account_webview_nav_layout")
                , ResourceHelper.getId("ct_account_webview_title"));
    }

    /**
     * Every view id is looked up by resource name through ResourceHelper, so the layouts named in
     * uiConfig must declare views with these ids.
     */
    AuthPageConfig buildPageConfig(cn.m4399.operate.AuthPageConfig uiConfig) {
        final AuthPageConfig.Builder pageConfigBuilder = new AuthPageConfig.Builder()
                // 授权页布局
                .setAuthActivityLayoutId(uiConfig.getLayoutId())
                // 授权页控件 id
                .setAuthActivityViewIds(
                        ResourceHelper.getId("ct_account_nav_return")  // 授权页返回键
                        , ResourceHelper.getId("ct_account_insensitive_phone")  // 手机号
                        , ResourceHelper.getId("ct_account_brand_view")  // 品牌
                        , ResourceHelper.getId("ct_account_login_btn")  // 一键登录按钮
                        , ResourceHelper.getId("ct_account_login_loading")  // loading
                        , ResourceHelper.getId("ct_account_login_text")  // 一键登录文字
                        , ResourceHelper.getId("ct_account_other_login_way")  // 其他登录方式
                        , ResourceHelper.getId("ct_auth_privacy_checkbox")  // 复选框
                        , ResourceHelper.getId("ct_auth_privacy_text"))  // 隐私栏
                // 协议弹窗布局
                .setPrivacyDialogLayoutId(uiConfig.getPrivacyDialogLayoutId())
                // 协议弹窗控件 id
                .setPrivacyDialogViewIds(
                        ResourceHelper.getId("ct_account_dialog_privacy")
                        , ResourceHelper.getId("ct_account_dialog_cancel")
                        , ResourceHelper.getId("ct_account_dialog_confirm"))
                // 协议的 webview 页布局
                .setWebviewActivityLayoutId(uiConfig.getWebviewLayoutId())
                .setWebviewActivityViewIds(ResourceHelper.getId("ct_account_webview_return"),
                        ResourceHelper.getId("ct_account_progressbar_gradient"),
                        ResourceHelper.getId("ct_account_webview"));

        pageConfigBuilder.setStartActivityTransition(uiConfig.getStartEnterAnim(), uiConfig.getStartExitAnim())
                .setFinishActivityTransition(uiConfig.getFinishEnterAnim(), uiConfig.getFinishExitAnim());
        return pageConfigBuilder.build();
    }

    public AuthViewConfig buildViewConfig(cn.m4399.operate.AuthPageConfig uiConfig) {
        // The layout is inflated without a parent only to inspect it (logo size and drawable,
        // other-login visibility); the container itself is never handed to the SDK builder.
        ViewGroup containerView = (ViewGroup) inflater.inflate(uiConfig.getLayoutId(), null);

        AuthViewConfig.Builder viewConfigBuilder = new AuthViewConfig.Builder();
        setLogo(viewConfigBuilder, uiConfig, containerView);
        setPrivacyText(viewConfigBuilder, uiConfig);
        bindClickListeners(viewConfigBuilder, uiConfig);

        // Only a VISIBLE view counts; a missing view, or one that is GONE or INVISIBLE, leaves
        // hasOtherLoginWay unchanged.
        View view = containerView.findViewById(ResourceHelper.getId("ct_account_other_login_way"));
        if (null != view && view.getVisibility() == View.VISIBLE) {
            hasOtherLoginWay = true;
        }

        return viewConfigBuilder.build();
    }
}

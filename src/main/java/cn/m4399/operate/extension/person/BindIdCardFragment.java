/*
 * Shows an identity-binding web page in a corner-styled fragment and reports the outcome to one
 * caller-supplied callback. open and openWithNavTools store the launch settings and callback in
 * static fields, check the OAuth state, and only then launch the fragment. The new instance reads
 * those statics in onViewCreated. The page reports back through the "AppBridge" interface, whose
 * send method sets bound. onDestroy turns a bound result into a user refresh that reports success,
 * and an unbound one into a cancellation; the callback is cleared after each report so it fires at
 * most once.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.m4399.operate.Callback;
import cn.m4399.operate.OauthRequester;
import cn.m4399.operate.AccountResult;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.UiHelper;
import cn.m4399.operate.UserCenterUtils;
import cn.m4399.operate.account.AccountFlow;
import cn.m4399.operate.account.LoginCodes;
import cn.m4399.operate.account.OauthModel;
import cn.m4399.operate.extension.index.BaseCornerFragment;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.UserModel;

import model.Result;

import org.json.JSONException;
import org.json.JSONObject;

import app.ui.NavigationBar;
import app.ui.ProgressDialog;

public class BindIdCardFragment extends BaseCornerFragment {
    /**
     * Static launch settings are written by open before any instance exists and read by the
     * instance it launches; a later open overwrites them.
     */
    private static int themeRes;
    private static int navFlag;

    private static int mode = -1;
    /**
     * Set to null after each report, so onDestroy and refreshUser never invoke the same receiver
     * twice.
     */
    private static Callback<Void> callback;
    private static boolean showNavTools = true;

    private boolean bound;

    public static void open(
            final Activity activity,
            boolean skipAnimation,
            int mode,
            final String title,
            final String content,
            Callback<Void> resultCallback
    ) {
        BaseCornerFragment.skipAnimation = skipAnimation;
        callback = resultCallback;
        showNavTools = true;
        BindIdCardFragment.mode = mode;
        // Skipping the animation selects the plain fullscreen theme; otherwise the translucent
        // style is used, which onViewCreated checks before setting the orientation.
        themeRes = skipAnimation
                ? android.R.style.Theme_Black_NoTitleBar_Fullscreen
                : ResourceHelper.styleId("m4399.Operate.Theme.Activity.Translucent");
        // A null title gives 1, so setupNavTools adds no bar; any non-null title, even an empty
        // one, gives 0.
        navFlag = title == null ? 1 : 0;

        final ProgressDialog dialog = new ProgressDialog(activity, ResourceHelper.stringId("m4399_ope_loading"));
        OauthRequester.requestOauth(new Callback<OauthModel>() {
            @Override
            public void onCallback(Result<OauthModel> res) {
                dialog.dismiss();
                if (res.isSuccess()) {
                    OauthModel oauth = res.getData();
                    // The page opens when the model exists and is either logged in or needs
                    // verification; a successful request with neither shows an error dialog and
                    // leaves the callback pending.
                    if (oauth != null&&oauth.isLoggedIn() || oauth != null && oauth.needsVerify()) {
                        launchDialog(activity, BindIdCardFragment.class, navFlag, themeRes, title, content);
                    } else {
                        AccountFlow.showErrorMessage(
                                DeviceManager.getInstance().getActivity(),
                                res.getCode(),
                                res.getMessage());
                    }
                } else {
                    callback.onCallback(new Result<Void>(res));
                    callback = null;
                }
            }
        });
    }

    public static void openWithNavTools(
            final Activity activity,
            boolean skipAnimation,
            int mode,
            String title,
            String content,
            boolean showNavTools,
            Callback<Void> resultCallback
    ) {
        open(activity, skipAnimation, mode, title, content, resultCallback);
        // Assigned after open returns because open resets showNavTools to true; swapping the two
        // lines would lose a false value.
        BindIdCardFragment.showNavTools = showNavTools;
    }

    private void setupNavTools() {
        if (navFlag == 0) {
            NavigationBar bar = new NavigationBar(findView(ResourceHelper.viewId("m4399_ope_id_ll_container")));
            bar.addTool(ResourceHelper.resourceId("m4399_ope_extension_nav_tools_single_text"),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismissCorner();
                        }
                    });
        }
    }

    @Override
    protected void dismissCorner() {
        if (getActivity() != null) {
            UserCenterUtils.sendCloseBroadcast(getActivity());
        }
        finishActivity();
    }

    @Override
    public void onDestroy() {
        // For example, when the page sends "sec:realname/updated", bound is true and the callback
        // gets SUCCESS only after refreshUser succeeds; when the page closes without a success
        // message, the callback gets CANCELLED.
        if (bound) {
            refreshUser();
        } else if (callback != null) {
            callback.onCallback(Result.CANCELLED);
            callback = null;
        }

        super.onDestroy();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        webView.addJsInterface(this, "AppBridge");
        // Orientation is set unless the translucent theme meets API 26, where Android 8.0 rejects
        // a fixed orientation for translucent activities; with skipAnimation true the fullscreen
        // theme is used, so orientation is set even on API 26.
        if (themeRes != ResourceHelper.styleId("m4399.Operate.Theme.Activity.Translucent")
                || Build.VERSION.SDK_INT != 26) {
            setScreenOrientation(mode);
        }
        super.onViewCreated(view, savedInstanceState);

        if (showNavTools) {
            setupNavTools();
        }
    }

    @Keep
    @JavascriptInterface
    public void send(String rawContent) {
        try {
            JSONObject content = new JSONObject(rawContent);
            JSONObject params = content.optJSONObject("params");
            String what = content.optString("name", "");
            // 视为成功结果
            if ("sec:abroad/realname/success".equals(what)
                    || "sec:guardian/updated".equals(what)
                    || "sec:realname/updated".equals(what)) {
                bound = true;
                return;
            }
            if (params != null && "1".equals(params.optString("ok"))) {
                bound = true;
                finishActivity();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reloads the user, then starts the anti-addiction check on the fresh data; SUCCESS is
     * reported right after the check is started and does not depend on its outcome. A failed
     * refresh only shows a toast and leaves the callback set.
     */
    private void refreshUser() {
        DeviceManager
                .getInstance()
                .refreshUser(new Callback<UserModel>() {
                    @Override
                    public void onCallback(Result<UserModel> res) {
                        if (res.isSuccess()) {
                            DeviceManager
                                    .getInstance()
                                    .getAntiAddiction()
                                    .checkUser(res.getData(), false, true, new Callback<AccountResult>() {
                                        @Override
                                        public void onCallback(Result<AccountResult> res) {
                                            if (LoginCodes.isLoginExpired(res)) {
                                                UiHelper.showToastText(res.getMessage());
                                            } else {
                                                if (LoginCodes.isLoginSucceeded(res)) {
                                                    LoginCodes.finishLogin();
                                                }
                                                DeviceManager.getInstance().getAntiAddiction().refreshState();
                                            }
                                        }
                                    });
                            if (callback != null) {
                                callback.onCallback(Result.SUCCESS);
                                callback = null;
                            }
                        } else {
                            UiHelper.showToastText(res.getMessage());
                        }
                    }
                });
    }
}

/*
 * Keeps bind-phone settings parsed from a login response in static fields, and uses them to open a
 * web page where the user binds a phone number. parseBindPhone fills the fields. startBindPhone
 * later reads them and either reports NOT_REQUIRED at once, or stores the callback and registers a
 * FlowController that opens BindPhoneFragment when action 0 arrives. The fragment records the
 * page's outcome through JS bridge calls and answers the stored callback in onDestroy. Because the
 * state is static, only the latest parsed response and the latest callback are kept.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import app.ui.HtmlFragment;
import app.ui.NavigationBar;
import cn.m4399.operate.Callback;
import cn.m4399.operate.CallbackRegistry;
import cn.m4399.operate.ActivityUtils;
import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.FlowController;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.UserModel;
import dialog.TranslucentFragment;
import model.Result;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

/**
 * Binds a phone number after logging in.
 */

public class LoginBindPhone {
    /**
     * Set when the redirect event has a btn_skip object. It controls whether the page can be
     * cancelled, whether back is intercepted, the skip button, and whether closing counts as
     * success.
     */
    private static boolean bindPhoneSkippable;
    private static boolean bindPhoneEnabled;
    private static String phoneBindUrl;
    private static String phoneBindTitle;
    /**
     * Only the callback from the most recent startBindPhone call is kept;
     * BindPhoneFragment.onDestroy invokes it.
     */
    private static Callback<Void> bindPhoneCallback;

    /**
     * @param activity the context.
     */
    public static void startBindPhone(final Activity activity, Callback<Void> onResult) {
        // With a dead activity this returns without calling onResult at all.
        if (!ActivityUtils.isAlive(activity)) return;

        if (!bindPhoneEnabled || TextUtils.isEmpty(phoneBindUrl)) {
            onResult.onResult(Result.NOT_REQUIRED);
            return;
        }
        bindPhoneCallback = onResult;
        // The page opens only when the registered controller receives action 0. Any other action
        // is ignored, and the stored callback waits for a later close.
        CallbackRegistry.register(new FlowController() {
            @Override
            public void onResult(int action, @Nullable String data) {
                if (action != 0) {
                    return;
                }
                HtmlFragment.newBuilder()
                        .setFragment(BindPhoneFragment.class)
                        .setTitle(phoneBindTitle)
                        .setUrl(phoneBindUrl)
                        .setStyle(0)
                        .start(activity, OperateActivity.class);
            }
        });
    }

    /**
     * Parses the bind-phone redirect event of a login response.
     *
     * @param result The raw response data of login action from server.
     */
    public static void parseBindPhone(JSONObject result) {
        JSONObject connects = result.optJSONObject("connects");
        // A missing connects object, or an event that is not a redirect, switches binding off.
        if (connects == null) {
            bindPhoneEnabled = false;
            return;
        }
        JSONObject event = connects.optJSONObject("event");
        if (event == null || !event.optString("type").equals("redirect")) {
            bindPhoneEnabled = false;
            return;
        }
        JSONObject url = event.optJSONObject("url");
        // A URL whose type is not phone returns without touching any field, so values from an
        // earlier response, including bindPhoneEnabled, stay as they were.
        if (url == null || !url.optString("type").equals("phone")) {
            return;
        }
        bindPhoneSkippable = event.optJSONObject("btn_skip") != null;
        phoneBindTitle = event.optString("title");
        bindPhoneEnabled = true;
        // Insert the "isHideTop=1" query before the URL fragment.
        String[] urlParts = url.optString("value").split("#");
        // Example: "a/b#c" becomes "a/b?isHideTop=1#c". A URL without '#' leaves phoneBindUrl at
        // its previous value; if that is still null, startBindPhone reports NOT_REQUIRED.
        if (urlParts.length > 1) {
            phoneBindUrl = urlParts[0] + "?isHideTop=1#" + urlParts[1];
        }
    }

    public static class BindPhoneFragment extends TranslucentFragment implements Observer {
        private int resultCode;
        private String resultData;

        @Override
        protected void initViews() {
            super.initViews();
            if (!ActivityUtils.isAlive(getActivity())) {
                return;
            }
            // When skipping is not allowed, the page cannot be cancelled and interceptBack returns
            // true.
            setCancelable(bindPhoneSkippable);
            // The observer registered here is removed in onDestroy. A UserModel notification in
            // between closes the page.
            DeviceManager.getInstance().addObserver(this);
            webView.addJsInterface(this, "bindPhoneCallback");
            new NavigationBar(findView(ResourceUtils.getId("m4399_navigation_bar")))
                    .addTool(ResourceUtils.getLayoutId("m4399_ope_extension_nav_tools_single_text"), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            BindPhoneFragment.this.finishActivity();
                        }
                    });
            // When skippable, the right nav item shows the skip text and the return button is
            // hidden. Otherwise the right nav item is hidden.
            if (bindPhoneSkippable) {
                TextView skipBtn = (TextView) findView(ResourceUtils.getId("m4399_operate_nav_right"));
                skipBtn.setText(ResourceUtils.getString(ResourceUtils.getStringId("m4399_ope_account_bind_skip")));
                skipBtn.setTextSize(14f);//sp
                skipBtn.setTextColor(ResourceUtils.getColor(ResourceUtils.getColorId("m4399_ope_color_bind_skip")));
                setVisibleOrInvisible(ResourceUtils.getId("m4399_nav_return"), false);
            } else {
                setVisibleOrInvisible(ResourceUtils.getId("m4399_operate_nav_right"), false);
            }
        }

        @Override
        public void onDestroy() {
            // Codes 1 or 2, or any close while skipping is allowed, report success with the page's
            // data. Otherwise the loading state is cleared and failure code 1 is reported.
            if (resultCode == 2 || resultCode == 1 || bindPhoneSkippable) {
                bindPhoneCallback.onResult(new Result<Void>(0, true, resultData));
            } else {
                AccountFlow.setLoading(false);
                bindPhoneCallback.onResult(new Result<Void>(1, false, resultData));
            }
            DeviceManager.getInstance().deleteObserver(this);
            super.onDestroy();
        }

        @Keep
        @JavascriptInterface
        public void onResult(int code, String data) {
            resultCode = code;
            resultData = data;
            // Closing here leads to onDestroy, which sends the recorded code to the stored
            // callback.
            finishActivity();
        }

        @Keep
        @JavascriptInterface
        public void result(int code, String data) {
            // Records the outcome without closing. Code 1 also hides the skip button, and
            // onDestroy will then report success. Bridge calls run on a WebView background
            // thread, so the view change is posted to the UI thread.
            resultCode = code;
            resultData = data;
            if (code == 1) {
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        setVisibleOrInvisible(ResourceUtils.getId("m4399_operate_nav_right"), false);
                    }
                });
            }
        }

        @Override
        public void update(Observable observable, Object data) {
            // Notifications that do not carry a UserModel are ignored.
            if (!(data instanceof UserModel)) return;
            finishActivity();
        }

        @Override
        public boolean interceptBack() {
            // Returns true, so back is intercepted, unless skipping is allowed.
            return !bindPhoneSkippable;
        }

        @Override
        protected void close() {
            finishActivity();
        }
    }
}

/*
 * Shows the identity-binding page as an HtmlFragment hosted in OperateActivity and adapts the
 * window to the coupon holder's window mode. open stores the callback statically and starts the
 * host. onViewCreated checks the OAuth login, adds the "AppBridge" interface, registers a close
 * receiver and shapes the window. The page's send messages set bound, and onDestroy turns that
 * into a user refresh that reports success once. When the page closes without a success message,
 * onDestroy reports nothing and the callback stays set.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.BroadcastReceiver;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.m4399.operate.AccountResult;
import cn.m4399.operate.Callback;
import cn.m4399.operate.LoadingIndicator;
import cn.m4399.operate.OauthRequester;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.UiHelper;
import cn.m4399.operate.account.AccountFlow;
import cn.m4399.operate.account.LoginCodes;
import cn.m4399.operate.account.OauthModel;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.extension.index.CornerLinearLayout;
import cn.m4399.operate.extension.index.DialogWindowHelper;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.UserModel;

import java.lang.reflect.Method;

import model.Result;

import org.json.JSONException;
import org.json.JSONObject;

import app.ui.HtmlFragment;

public class NewBindIdCardFragment extends HtmlFragment {
    /**
     * Static so that open can pass it to the instance the builder creates later; cleared after the
     * single success report.
     */
    private static Callback<Void> callback;
    /**
     * Kept so that onDestroy can unregister the receiver that onViewCreated registered.
     */
    private BroadcastReceiver receiver;

    private boolean bound;

    /**
     * 在 Android 8.0 上通过反射将 Activity 转为半透明。
     */
    private void enableTranslucent(Activity activity) {
        // Returns at once on any API level other than 26, leaving the window unchanged.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            return;
        }

        try {
            // A transparent window background and a null decor background let what lies behind the
            // activity show through after the conversion.
            activity.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            activity.getWindow().getDecorView().setBackground(null);
            // Reflection reaches Activity's hidden getActivityOptions and convertToTranslucent;
            // the listener type is the nested class whose simple name contains
            // "TranslucentConversionListener", and the last match wins.
            Method getActivityOptions = Activity.class.getDeclaredMethod("getActivityOptions");
            getActivityOptions.setAccessible(true);
            Object options = getActivityOptions.invoke(activity);
            Class<?>[] classes = Activity.class.getDeclaredClasses();
            Class<?> translucentConversionListenerClazz = null;
            for (Class<?> clazz : classes) {
                if (clazz.getSimpleName().contains("TranslucentConversionListener")) {
                    translucentConversionListenerClazz = clazz;
                }
            }
            Method convertToTranslucent = Activity.class.getDeclaredMethod(
                    "convertToTranslucent",
                    translucentConversionListenerClazz,
                    ActivityOptions.class
            );
            convertToTranslucent.setAccessible(true);
            // The conversion is called with a null listener and the activity's own options. Any
            // failure in these steps is caught and printed, so the page still opens.
            convertToTranslucent.invoke(activity, null, options);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void open(
            final Activity activity,
            String title,
            String content,
            Callback<Void> resultCallback) {
        // Stored before starting so that the new instance's refreshUser can report to it. The
        // content string becomes the page URL, navigation mode 0 is set, and the page is hosted in
        // OperateActivity with the vice dialog theme.
        NewBindIdCardFragment.callback = resultCallback;
        newBuilder()
                .setFragment(NewBindIdCardFragment.class)
                .setTitle(title)
                .setNavigation(0)
                .setUrl(content)
                .start(activity, ResourceHelper.styleId("m4399.Operate.ViceDialog.Theme"), OperateActivity.class);
    }

    @Override
    protected void initViews() {
        super.initViews();
        // The layout flags are applied only when the callback given to setLoadCallback runs and
        // the fragment is still attached; both flags appear in the value and in the mask.
        setLoadCallback(new Callback<Void>() {
            @Override
            public void onCallback(Result<Void> res) {
                if (getActivity() != null) {
                    getActivity().getWindow().setFlags(
                            WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                                    | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                            WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                                    | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
                }
            }
        });
    }

    @Override
    public void onHostFinish() {
        // Zero animations remove the exit transition when the host finishes; onViewCreated does
        // the same for the enter transition.
        super.onHostFinish();

        if (getActivity() != null) {
            getActivity().overridePendingTransition(0, 0);
        }
    }

    @Override
    public void onDestroy() {
        // Only a bound result refreshes the user. The close receiver is unregistered after the
        // superclass teardown.
        if (bound) {
            refreshUser();
        }

        super.onDestroy();
        DialogWindowHelper.unregisterCloseReceiver(getActivity(), receiver);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        if (getActivity() != null) {
            getActivity().overridePendingTransition(0, 0);
        }
        enableTranslucent(getActivity());

        // A missing or logged-out model finishes the host activity; codes 606 to 609 get an error
        // dialog, any other code a toast.
        OauthRequester.requestOauth(new Callback<OauthModel>() {
            @Override
            public void onCallback(Result<OauthModel> res) {
                OauthModel oauth = res.getData();
                if (oauth == null || !oauth.isLoggedIn()) {
                    finishActivity();
                    if (res.getCode() == 606
                            || res.getCode() == 607
                            || res.getCode() == 608
                            || res.getCode() == 609) {
                        AccountFlow.showErrorMessage(DeviceManager
                                .getInstance()
                                .getActivity(), res.getCode(), res.getMessage());
                    } else {
                        UiHelper.showToastText(res.getMessage());
                    }
                }
            }
        });
        webView.addJsInterface(this, "AppBridge");
        super.onViewCreated(view, savedInstanceState);

        // Registered with the tag "vice" and kept in receiver for unregistering in onDestroy.
        receiver = DialogWindowHelper.registerCloseReceiver(
                getActivity(), null, "vice");

        // Outside window mode, the close icons are hidden, the corner outlines are disabled and
        // the window attributes are set to MATCH_PARENT in both dimensions. In window mode,
        // DialogWindowHelper lays out the close control instead.
        if (!DeviceManager.getInstance().getCouponHolder().isWindowMode()) {
            findView(ResourceHelper.viewId("m4399_ope_id_iv_close")).setVisibility(View.GONE);
            findView(ResourceHelper.viewId("m4399_ope_id_iv_placeholder_close")).setVisibility(View.GONE);
            ((CornerLinearLayout) findView(ResourceHelper.viewId("m4399_ope_id_cl_placeholder_container")))
                    .setOutlineDisabled(true);
            ((CornerLinearLayout) findView(ResourceHelper.viewId("m4399_ope_id_cl_container")))
                    .setOutlineDisabled(true);

            if (getActivity() != null) {
                //设置Dialog的上层布局大小
                WindowManager.LayoutParams params = getActivity().getWindow().getAttributes();
                params.width = WindowManager.LayoutParams.MATCH_PARENT;
                params.height = WindowManager.LayoutParams.MATCH_PARENT;
            }
        } else {
            DialogWindowHelper.layoutActivityClose(getActivity());
        }
        // Starts the loading spinner in the m4399_ope_color_c6c6c6 colour until the page content
        // replaces it.
        LoadingIndicator.startLoading(
                (ImageView) findView(ResourceHelper.viewId("m4399_id_iv_cpb")),
                ResourceHelper.colorValue(ResourceHelper.colorId("m4399_ope_color_c6c6c6")), 1);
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
     * Reloads the user, then starts the anti-addiction check; the callback gets SUCCESS as soon as
     * the refresh succeeds, without waiting for the check. A failed refresh shows a toast and
     * keeps the callback set.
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
                                            // An expired login only shows the message; any other
                                            // outcome refreshes the anti-addiction state, first
                                            // finishing the login when it succeeded.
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

    @Override
    protected int getLayoutRes() {
        return ResourceHelper.resourceId("m4399_ope_uc_new_bind_id_layout");
    }
}

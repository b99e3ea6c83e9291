/*
 * Base for the translucent player-center web pages. Once its view exists it exposes an
 * account-action bridge to the page, makes the window translucent, and registers a receiver that
 * closes the page on the close broadcast. Taps on the parent layout send that same broadcast
 * instead of closing directly. In portrait, unless skipAnimation is set, both creation and host
 * finish use the bottom slide transitions. The receiver is registered in onViewCreated and
 * unregistered in onDestroy.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.RelativeLayout;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.ui.HtmlFragment;
import cn.m4399.operate.OperateCore;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.UserCenterUtils;
import cn.m4399.operate.account.AccountFlow;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.DeviceManager;
import dialog.TranslucentFragment;

import org.json.JSONObject;

/**
 * 玩家中心弹窗的基类。
 */
public class BaseCornerFragment extends TranslucentFragment {
    /**
     * Static, so one value is shared by every subclass instance; it turns off the portrait slide
     * transitions, is handed to the padding helper and is what isAnimated returns.
     */
    protected static boolean skipAnimation = false;
    /**
     * Non-null only from registration in onViewCreated until onDestroy, which nulls it so it is
     * unregistered at most once.
     */
    private BroadcastReceiver closeReceiver;

    private void registerCloseReceiver(final Activity activity) {
        closeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // Anything thrown by close is caught and printed so it does not escape
                    // onReceive.
                    close();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        };
        // Listens with the filter built by UserCenterUtils; dismissCorner sends its broadcast
        // through the same helper class.
        activity.registerReceiver(closeReceiver, UserCenterUtils.buildCloseFilter());
    }

    protected static void launchDialog(Activity activity,
                                       Class<? extends HtmlFragment> clazz,
                                       int gravity,
                                       int direction,
                                       String title,
                                       String url) {
        // Builds the web page fragment with its title, navigation gravity and URL, then starts it
        // hosted in OperateActivity, with direction passed to start.
        HtmlFragment.newBuilder()
                .setFragment(clazz)
                .setTitle(title)
                .setNavigation(gravity)
                .setUrl(url)
                .start(activity, direction, OperateActivity.class);
    }

    /**
     * Closes by broadcasting rather than calling close, so the registered close receivers do the
     * work; with no attached activity nothing is sent.
     */
    protected void dismissCorner() {
        if (getActivity() != null) {
            UserCenterUtils.sendCloseBroadcast(getActivity());
        }
    }

    // 供网页调用的账号操作接口。
    @Keep
    public static class AccountActionJsInterface {

        @JavascriptInterface
        public void kickOut(String args) {
            try {
                // args must be a JSON object string; a parse failure is caught and printed, and a
                // missing "toast" key gives an empty string from optString.
                JSONObject params = new JSONObject(args);
                // Uses the activity held by DeviceManager, since this static interface object has
                // no reference to the fragment.
                AccountFlow.showErrorMessage(DeviceManager.getInstance().getActivity(), 606, params.optString("toast"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onHostFinish() {
        super.onHostFinish();
        // Same condition as in onCreate, so the transition on host finish matches the one used at
        // creation.
        if (getActivity() != null && OperateCore.getInstance().getOptions().isPortrait() && !skipAnimation) {
            getActivity().overridePendingTransition(ResourceHelper.anim("m4399_ope_dialog_slide_in_bottom"),
                    ResourceHelper.anim("m4399_ope_dialog_slide_out_bottom"));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Applied before super.onCreate and only with an attached activity, portrait mode and
        // skipAnimation false.
        if (getActivity() != null && OperateCore.getInstance().getOptions().isPortrait() && !skipAnimation) {
            getActivity().overridePendingTransition(ResourceHelper.anim("m4399_ope_dialog_slide_in_bottom"),
                    ResourceHelper.anim("m4399_ope_dialog_slide_out_bottom"));
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        if (closeReceiver != null && getActivity() != null) {
            getActivity().unregisterReceiver(closeReceiver);
            closeReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Page scripts reach the bridge under the name "accountAction", for example
        // accountAction.kickOut with a JSON string.
        webView.addJsInterface(new AccountActionJsInterface(), "accountAction");
        makeTranslucent(getActivity());
        if (getActivity() != null) {
            // Registration needs the activity; without one this page does not react to close
            // broadcasts.
            registerCloseReceiver(getActivity());
        }

        // The cast requires the parent in the layout to be a RelativeLayout; any tap on it that no
        // child consumes dismisses the corner pages.
        final View parentView = (RelativeLayout) findView(ResourceHelper.id("m4399_ope_id_rl_parent"));
        parentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissCorner();
            }
        });

        UserCenterUtils.applyPadding(getActivity(), parentView, skipAnimation);
    }

    @Override
    protected int getLayoutRes() {
        return ResourceHelper.layout("m4399_ope_uc_general_html");
    }

    @Override
    protected boolean isAnimated() {
        return skipAnimation;
    }
}

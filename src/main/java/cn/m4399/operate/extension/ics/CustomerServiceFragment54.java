/*
 * Hosts the web customer service page, keeps its container sized around the soft keyboard, and
 * asks for confirmation before leaving. initViews applies the orientation from
 * CustomerServiceLauncher, exposes a JS object as "customerService", adds the user id to the user
 * agent and routes the back button to interceptBack. It then installs a global layout listener
 * that calls adjustLayoutForKeyboard, which sets the container height from the visible window
 * frame. onResume clears the cached navigation bar height, and onDestroyView removes the listener.
 * Confirming exit tells the page to close, records the session duration and finishes the activity.
 */
package cn.m4399.operate.extension.ics;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;

import androidx.annotation.Keep;

import cn.m4399.operate.ActivityUtils;
import cn.m4399.operate.ClickTrace;
import cn.m4399.operate.OperateCore;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.ScreenUtil;
import cn.m4399.operate.provider.DeviceManager;

import dialog.CustomerServiceLauncher;
import dialog.ReceiverFragment;

import org.json.JSONObject;

import app.ui.AbsDialog;
import app.ui.MessageDialog;
import app.ui.NavigationBar;

public class CustomerServiceFragment54 extends ReceiverFragment {
    private long startTime;
    private View containerView;
    private int lastVisibleHeight;
    private FrameLayout.LayoutParams containerParams;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    /**
     * -1 means not yet measured. getNavBarHeight fills it lazily, and onResume resets it.
     */
    private int navBarHeight = -1;

    private int getNavBarHeight() {
        if (navBarHeight == -1) {
            navBarHeight = ScreenUtil.getNavigationBarHeight(false, getContext());
        }
        return navBarHeight;
    }

    private void adjustLayoutForKeyboard() {
        Rect r = new Rect();
        containerView.getWindowVisibleDisplayFrame(r);
        int visibleHeight = r.bottom - r.top;

        // Layout passes that don't change the visible height return early. This keeps the
        // requestLayout below from re-running on every pass.
        if (visibleHeight == lastVisibleHeight) {
            return;
        }

        int screenHeight = containerView.getRootView().getHeight();
        int heightDiff = screenHeight - visibleHeight;

        // A gap over a quarter of the screen is treated as the keyboard. Example: screen 2000 and
        // visible 1200 give a gap of 800, which exceeds 500, so the container becomes 1200.
        // Visible 1900 gives a gap of 100, which takes the else branch.
        if (heightDiff > screenHeight / 4) {
            // The keyboard is probably being shown.
            containerParams.height = screenHeight - heightDiff;

        } else if (ActivityUtils.isAlive(getActivity())) {
            // The presence of the system navigation bar background view is used as the sign that a
            // navigation bar is on screen.
            boolean hasNavigationBar = getActivity().findViewById(
                    android.R.id.navigationBarBackground) != null;
            boolean notLandscape =
                    getActivity().getRequestedOrientation()
                            != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            // Room is reserved unless the orientation is SCREEN_ORIENTATION_BEHIND. In that case
            // the SDK config decides.
            boolean reserveNavigationBar =
                    getActivity().getRequestedOrientation()
                            != ActivityInfo.SCREEN_ORIENTATION_BEHIND
                            || OperateCore.getInstance().getConfig().isNavigationBarReserved();

            if (hasNavigationBar && notLandscape && reserveNavigationBar) {
                // Keyboard hidden: leave room for the navigation bar.
                containerParams.height = screenHeight - getNavBarHeight();
            } else {
                containerParams.height = screenHeight;
            }
        }

        // This also runs when the activity is no longer alive and the height was left unchanged.
        // lastVisibleHeight is stored only after the layout request.
        containerView.requestLayout();
        lastVisibleHeight = visibleHeight;
    }

    public void initKeyboardListener() {
        // Make the content view resizable. Compute the height of the keyboard.
        if (ActivityUtils.isAlive(getActivity())) {
            // If the container is missing, no listener is installed and the layout is never
            // adjusted. The cast below assumes the container sits in a FrameLayout.
            containerView =
                    getActivity().findViewById(ResourceHelper.getIdRes("m4399_ope_fragment_container"));

            if (containerView != null) {
                layoutListener =
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                adjustLayoutForKeyboard();
                            }
                        };
                containerView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
                containerParams = (FrameLayout.LayoutParams) containerView.getLayoutParams();
            }
        }
    }

    @Override
    protected void initViews() {
        super.initViews();
        startTime = System.currentTimeMillis();

        final String orientation = CustomerServiceLauncher.orientation;
        // Any other value, including null, leaves the current orientation unchanged.
        if ("port".equals(orientation)) {
            setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if ("land".equals(orientation)) {
            setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        // JS on the page calls browserByIntent through the "customerService" object.
        webView.addJsInterface(new CustomerServiceInterface(), "customerService");

        webView.appendUserAgent("Uid/" + DeviceManager.getInstance().getUser().uid);

        View navigationBar = findView(ResourceHelper.getIdRes("m4399_navigation_bar"));
        if (navigationBar != null) {
            new NavigationBar(navigationBar)
                    .setReturnListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    interceptBack();
                                }
                            });
        }

        // The keyboard listener is installed last, after the web view and navigation bar are set
        // up.
        initKeyboardListener();
    }

    @Override
    public void onResume() {
        // Recompute the navigation bar height on the next layout.
        navBarHeight = -1;

        // This forces a layout pass. adjustLayoutForKeyboard resizes again only if the visible
        // height differs from the last one it handled.
        if (containerView != null) {
            containerView.requestLayout();
        }

        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // The listener is detached so layout callbacks stop once the view is gone.
        if (containerView != null && layoutListener != null) {
            containerView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
        layoutListener = null;
        super.onDestroyView();
    }

    @Override
    public boolean interceptBack() {
        // Returns true so the back press is always consumed. The activity closes only through the
        // dialog's confirm button.
        new MessageDialog(
                getActivity(),
                new AbsDialog.DialogBuilder()
                        .setPositiveButtonRes(
                                ResourceHelper.getStringRes("m4399_action_confirm"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // The page is told to close its session before the
                                        // activity finishes.
                                        webView.evaluateJavascript(
                                                "javascript:window.IM.SDKServer.closeByWindow()", null);

                                        try {
                                            JSONObject record = new JSONObject();
                                            // Duration is in milliseconds since initViews ran,
                                            // sent as a string under event 99.
                                            record.put("duration", String.valueOf(
                                                    System.currentTimeMillis() - startTime));
                                            ClickTrace.track(99, record.toString());
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        // close() would go back through interceptBack and ask again.
                                        finishActivity();
                                    }
                                })
                        .setTitleRes(ResourceHelper.getStringRes("m4399_ope_customer_54_return_title"))
                        .setNegativeButtonRes(
                                ResourceHelper.getStringRes("m4399_action_cancel"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }))
                .show();
        return true;
    }

    @Override
    protected int getLayoutRes() {
        return ResourceHelper.getLayoutRes("m4399_ope_support_fragment_html");
    }

    @Override
    protected boolean isReceiverRequired() {
        return true;
    }

    @Keep
    private class CustomerServiceInterface {
        @JavascriptInterface
        public void browserByIntent(String url) {
            try {
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    url = "http://" + url;
                }
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}

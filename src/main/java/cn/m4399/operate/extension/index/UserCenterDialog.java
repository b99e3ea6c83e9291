/*
 * Shows a full-width web page inside a dialog and links page script and native state in both
 * directions. Native events call page functions through callJavascript: back key, focus, user
 * refresh, network change, recharge and first open. The page reports back through the JavaScript
 * interface named opeNativeApi. An embedded thread_video element is driven by evaluated script
 * when fullscreen playback starts, ends or is recovered by local broadcast. Listeners and
 * receivers are added in show() and removed in dismiss(). bindBody() must run before onStart(),
 * because it creates the lifecycle binder that onStart() and onStop() use.
 */
package cn.m4399.operate.extension.index;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.ui.AbsDialog;
import app.ui.WebDialog;
import cn.m4399.operate.ActivityUtils;
import cn.m4399.operate.ApiResponse;
import cn.m4399.operate.Callback;
import cn.m4399.operate.ComplaintService;
import cn.m4399.operate.Device;
import cn.m4399.operate.Logger;
import cn.m4399.operate.OperateCore;
import cn.m4399.operate.PayStatusManager;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.WebLifecycleBinder;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.network.RequestHelper;
import floatball.RedDotStore;
import model.Result;

import java.util.Observable;
import java.util.Observer;

/** User center dialog. */
public class UserCenterDialog extends WebDialog implements Observer {

    /**
     * Set true by the JavaScript interface callback and false by onError; isOnEntryPage() is false
     * while this is false.
     */
    private boolean pageLoaded;
    /**
     * Handed to the JavaScript interface in bindBody(); the dialog itself loads the separate url
     * passed to the superclass.
     */
    private final String pageUrl;
    /**
     * Checked both in show() and in the page-loaded callback to decide whether to call
     * opeApi.onFirstOpenWindow; callers can change it through setFirstOpen().
     */
    private boolean firstOpen;
    /**
     * Created once per dialog, registered on every show() and unregistered in dismiss().
     */
    private final RecoverReceiver videoReceiver;
    /**
     * Created in show() and removed in dismiss(); it reapplies the notch layout when the display
     * changes.
     */
    private DialogWindowHelper.DisplayChangeListener displayChangeListener;
    /**
     * Assigned in bindBody(); onStart() and onStop() dereference it.
     */
    private WebLifecycleBinder webLifecycle;
    /**
     * The handle returned by registerCloseReceiver in show(), kept so dismiss() can unregister the
     * same instance.
     */
    private BroadcastReceiver userCenterReceiver;
    /**
     * Read only in show(), to tell the page about the screen orientation.
     */
    private final boolean landscape;

    public UserCenterDialog(
            @NonNull Activity activity,
            String url,
            String pageUrl,
            boolean first,
            boolean landscape) {
        super(
                activity,
                url,
                2,
                new AbsDialog.DialogBuilder()
                        .setLayout(ResourceHelper.layoutId("m4399_ope_uc_dialog"))
                        .setWidthRes(-1)
                        .setWindowAnimations(
                                ResourceHelper.styleId("m4399.Operate.Anim.New.UserCenterDialog"))
                        .setThemeRes(ResourceHelper.styleId("m4399.Operate.UserCenterDialog.Theme"))
                        .setCancelable(true));

        // Later steps (bindBody, show, dismiss, the lifecycle callbacks) all read
        // getOwnerActivity(), so it is set here before any of them can run.
        setOwnerActivity(activity);

        this.pageUrl = pageUrl;
        this.firstOpen = first;
        this.landscape = landscape;
        this.videoReceiver = new RecoverReceiver();
    }

    /**
     * String.format with %b writes the boolean as true or false; muted=true produces "...muted =
     * true;". The braces make the script a block statement.
     */
    private void setVideoMuted(boolean muted) {
        runScript(String.format("{document.getElementById('thread_video').muted = %b;}", muted));
    }

    /**
     * The window right edge and height are read once, when the listener is attached, and are not
     * refreshed on later layout changes. Orientation comes from the global config, not from the
     * landscape field.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void attachTouchHandler() {
        // 添加触屏监听
        final int windowRight = DialogWindowHelper.getWindowDimension(getWindow(), "right");
        final int windowHeight = DialogWindowHelper.getWindowDimension(getWindow(), "height");
        findViewById(ResourceHelper.viewId("m4399_native_webview"))
                .setOnTouchListener(
                        new View.OnTouchListener() {
                            @Override
                            @SuppressLint("ClickableViewAccessibility")
                            public boolean onTouch(View view, MotionEvent event) {
                                // Only the initial press is checked, so a drag or lift never
                                // reports a second outside touch.
                                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                    int x = (int) event.getX();
                                    int y = (int) event.getY();
                                    // In landscape, a press below the top band counts as outside.
                                    // With view height 1000 and window height 600, any y above 400
                                    // triggers the coupon holder.
                                    if (OperateCore.getInstance().getConfig().isLandscape()) { // 横屏
                                        if (y > view.getHeight() - windowHeight) {
                                            DeviceManager.getInstance().getCouponHolder().onOutsideTouch();
                                        }
                                    } else {
                                        // In portrait, with view width 1080 and windowRight 720,
                                        // any press with x below 360 counts as outside.
                                        if (x < view.getWidth() - windowRight) {
                                            DeviceManager.getInstance().getCouponHolder().onOutsideTouch();
                                        }
                                    }
                                }
                                // Returning false leaves the event unconsumed, so the web view
                                // still scrolls and clicks normally.
                                return false;
                            }
                        });
    }

    /**
     * firstLoad and firstFinish belong to this client instance, so each one-time action runs once
     * per client, not once per page.
     */
    private class VideoChromeClient extends AlWebView.AlWebChromeClient {
        private boolean firstLoad = true;
        private boolean firstFinish = true;

        public VideoChromeClient(AlWebView webView) {
            super(webView);
        }

        @Override
        public void onShowCustomView(
                @NonNull View view, @NonNull final WebChromeClient.CustomViewCallback callback) {
            // The launcher hosts the fullscreen view. When it finishes, the WebView is told the
            // custom view is hidden so it can take the video back inline.
            FullscreenVideoLauncher.show(
                    getOwnerActivity(),
                    webLifecycle,
                    view,
                    new Callback<Void>() {
                        @Override
                        public void onFinished(final Result<Void> ret) {
                            callback.onCustomViewHidden();
                        }
                    });

            setMutedJs(false);
            playVideoJs();
        }

        @Override
        public void onHideCustomView() {
            // Restores the inline state: muted, paused on a mobile network, playing on Wi-Fi. A
            // network type that is neither leaves playback unchanged.
            FullscreenVideoLauncher.dismissActive();

            restoreVideoState();
            setMutedJs(true);
            final String oper = Device.getNetworkType();
            if (Device.isMobileNetwork(oper)) {
                pauseVideoJs();
            } else if (Device.isWifi(oper)) {
                playVideoJs();
            }
        }

        /**
         * Progress is an integer percentage, so progress above 99 means 100.
         */
        @Override
        public void onProgressChanged(WebView webView, int progress) {
            // 加载完成
            if (progress > 99) {
                // 加载完成时检查消息盒子
                if (firstFinish) {
                    // The message red-dot request runs only after the first full load, not on
                    // later navigations or reloads.
                    checkMessageDot();
                    firstFinish = false;
                }
            }
            if (firstLoad) {
                // Runs on the very first progress callback, whatever its value, so the placeholder
                // shows as soon as loading starts.
                DialogWindowHelper.setPlaceholderParentVisibility(UserCenterDialog.this, View.VISIBLE);
                firstLoad = false;
            }
        }

        private void playVideoJs() {
            // let is scoped inside the braces. A top-level let would stay in the page's global
            // scope and throw when the same script ran again.
            evaluateScript(
                    "{\n"
                            + "    let videoEle = document.getElementById('thread_video');\n"
                            + "    videoEle.play();\n"
                            + "}");
        }

        private void pauseVideoJs() {
            evaluateScript(
                    "{\n"
                            + "    let videoEle = document.getElementById('thread_video');\n"
                            + "    videoEle.pause();\n"
                            + "}");
        }

        private void setMutedJs(boolean muted) {
            evaluateScript(
                    String.format(
                            "{\n"
                                    + "    let videoEle = document.getElementById('thread_video');\n"
                                    + "    videoEle.muted = %b;\n"
                                    + "}\n",
                            muted));
        }

        /**
         * The null callback discards whatever the script returns.
         */
        private void evaluateScript(@NonNull final String script) {
            UserCenterDialog.this.webView.evaluateJavascript(script, null);
        }
    }

    @Override
    protected void bindBody() {
        // super.bindBody() creates webView; every step below needs it.
        super.bindBody();
        webLifecycle = new WebLifecycleBinder(getOwnerActivity().getApplication(), webView);

        webView.setTransparentBackground();
        webView.addJsInterface(
                new UserCenterJsInterface(
                        getOwnerActivity(),
                        webView,
                        this,
                        pageUrl,
                        new Callback<Void>() {
                            @Override
                            public void onFinished(Result<Void> ret) {
                                // 接收到网页加载成功的消息后，首次打开则回调前端
                                if (!firstOpen) {
                                    if (!isOnEntryPage()) {
                                        webView.callJavascript("opeApi.onFirstOpenWindow");
                                    }
                                }
                                setPageLoaded(true);
                            }
                        }),
                "opeNativeApi");
        // Replaces any chrome client set by the superclass, so fullscreen video and progress go
        // through VideoChromeClient.
        webView.setWebChromeClient(new VideoChromeClient(webView));

        webView.allowMediaWithoutGesture();
        attachTouchHandler();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Called after super.onCreate, once the dialog window is set up.
        DialogWindowHelper.adjustSystemBars(getWindow());
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        // On the entry page, the page handles back itself through opeApi.onBackPressed; elsewhere
        // back closes the dialog. Both branches return true, so the key is consumed either way.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isOnEntryPage()) {
                webView.callJavascript("opeApi.onBackPressed");
            } else {
                cancel();
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The start-then-attach order here is reversed in onStop as detach-then-stop.
        webLifecycle.start();
        webLifecycle.attach(getOwnerActivity());

        webView.resume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        webLifecycle.detach(getOwnerActivity());
        webLifecycle.stop();

        webView.pause();
    }

    /**
     * Runs on both focus gain and focus loss. It strips every "uid-" prefix from the coupon
     * states, so with uid 123 a key "123-7" reaches the page as "7".
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // 同步webView中的优惠券数据。
        // 返回的数据格式添加了uid，此处做删除操作
        String jsonstr =
                DeviceManager.getInstance().getCouponDelays().getCouponStates().toString()
                        .replaceAll(DeviceManager.getInstance().getUser().uid + "-", "");
        if (webView != null) {
            webView.callJavascript("opeApi.couponRenderStatus", jsonstr);
        }
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void show() {
        super.show();
        // Every step below runs on each show() call and is undone in dismiss().
        DialogWindowHelper.setNeedRefresh(true);

        if (landscape) {
            // 通知H5当前横屏/竖屏
            webView.callJavascript("opeApi.onChangeScreen");
        }

        DialogWindowHelper.layoutCloseButtons(this);

        DeviceManager.getInstance().addObserver(this);

        // Registered under the name "userCenter"; the returned receiver is kept for unregistering.
        userCenterReceiver = DialogWindowHelper.registerCloseReceiver(getOwnerActivity(), this, "userCenter");

        // 添加网络监听
        NetworkChangeListener.registerNetworkReceiver(
                getOwnerActivity(),
                new NetworkChangeListener.NetworkChangeCallback() {
                    @Override
                    public void onNetworkChanged(final String type) {
                        if (webView != null) {
                            webView.callJavascript("opeApi.networkChange", type);
                        }
                    }
                });

        DialogWindowHelper.applyNotchLayout(getWindow());

        // Calls onFirstOpenWindow from show() only when firstOpen is false and the entry page is
        // already loaded. Otherwise the page-loaded callback in bindBody() may make the call.
        if (!firstOpen) {
            if (isOnEntryPage()) {
                webView.callJavascript("opeApi.onFirstOpenWindow");
            }
        }
        displayChangeListener =
                new DialogWindowHelper.DisplayChangeListener() {
                    @Override
                    public void onDisplayChanged(int displayId) {
                        super.onDisplayChanged(displayId);
                        // Display events can arrive after the activity is gone, so the window is
                        // touched only while it is alive.
                        if (ActivityUtils.isAlive(getOwnerActivity())) {
                            DialogWindowHelper.applyNotchLayout(getWindow());
                        }
                    }
                };
        DialogWindowHelper.addDisplayListener(getOwnerActivity(), displayChangeListener);

        // 充值完成回调
        if (PayStatusManager.getInstance().isEnabled()) {
            webView.callJavascript("opeApi.onRecharge");
            PayStatusManager.getInstance().setEnabled(false);
        }

        // Receive message to recover video state when back from video window
        registerRecoverReceiver();
    }

    @Override
    public void update(Observable o, Object arg) {
        // Only UserModel notifications act; any other argument is ignored.
        if (arg instanceof UserModel) { // 用户信息发生变化
            if (webView != null) {
                webView.callJavascript("opeApi.onUserRefresh");
            }

            // The vice-close broadcast is sent whether or not webView is null.
            DialogWindowHelper.sendViceCloseBroadcast(getOwnerActivity());
        }
    }

    private void runScript(@NonNull final String script) {
        webView.evaluateJavascript(script, null);
    }

    /**
     * A failed request is dropped silently. optString yields an empty id when the field is absent,
     * and that id is still looked up in RedDotStore.
     */
    private void checkMessageDot() {
        new ComplaintService()
                .fetchComplaintInfo(
                        new Callback<ApiResponse>() {
                            @Override
                            public void onFinished(Result<ApiResponse> ret) {
                                if (!ret.isSuccess()) {
                                    return;
                                }
                                String id = ret.getData().getJson().optString("id");

                                RedDotStore store = new RedDotStore();
                                if (!store.isRead(id)) {
                                    webView.callJavascript("opeApi.onMSGRedDotVisible");
                                }
                            }
                        });
    }

    /**
     * Applies the same mute and network-based play or pause as onHideCustomView, but through
     * runScript on the dialog.
     */
    private void restoreVideoState() {
        setVideoMuted(true);
        final String oper = Device.getNetworkType();
        if (Device.isMobileNetwork(oper)) {
            pauseVideo();
        } else if (Device.isWifi(oper)) {
            playVideo();
        }
    }

    private void pauseVideo() {
        runScript("{document.getElementById('thread_video').pause();}");
    }

    private void playVideo() {
        runScript("{document.getElementById('thread_video').play();}");
    }

    private void registerRecoverReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        // This action string must match the one RecoverReceiver checks, or recover broadcasts are
        // ignored.
        intentFilter.addAction("VideoActionBroadcastReceiver.ACTION_RECOVER_VIDEO_STATE");
        //noinspection ConstantConditions
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(videoReceiver, intentFilter);
    }

    private void unregisterRecoverReceiver() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(videoReceiver);
    }

    public void setFirstOpen(boolean first) {
        firstOpen = first;
    }

    /**
     * Does nothing before the web view exists.
     */
    public void loadBlankPage() {
        if (webView != null) {
            webView.loadUrl("about:blank");
        }
    }

    public boolean isOnEntryPage() {
        if (webView == null) {
            return false;
        }
        // True only when the web view's entry URL equals the cached backup URL for the dialog url
        // and pageLoaded is true. Without a web view it returns false.
        String bkUrl = RequestHelper.getCache().getBackupUrl(url);
        String prevUrl = webView.getEntryUrl(); // Entry url
        Logger.debugLongFormatted("******: bkUrl: %s, prevUrl: %s", bkUrl, prevUrl);
        return prevUrl.equals(bkUrl) && pageLoaded;
    }

    @Override
    public void onError(String code, String msg) {
        super.onError(code, msg);
        // Shows the error container, hides the web view and placeholder, and clears pageLoaded, so
        // back presses cancel the dialog until a load succeeds.
        final View container = findViewById(ResourceHelper.viewId("m4399_ope_id_container"));
        container.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
        DialogWindowHelper.sendViceCloseBroadcast(getOwnerActivity());
        DialogWindowHelper.setPlaceholderParentVisibility(this, View.GONE);
        setPageLoaded(false);

        View errorContainer =
                errorView.findViewById(
                        ResourceHelper.viewId("m4399_webview_error_view_container"));
        errorContainer.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        // While offline, a tap on the error view does nothing and the error stays
                        // visible.
                        if (!ActivityUtils.isNetworkConnected()) {
                            return;
                        }
                        DialogWindowHelper.setPlaceholderParentVisibility(UserCenterDialog.this, View.VISIBLE);
                        webView.setVisibility(View.VISIBLE);
                        errorView.setVisibility(View.GONE);
                        container.setVisibility(View.GONE);

                        // Reloads the dialog url and clears history, so back navigation doesn't
                        // return to the failed page.
                        webView.loadUrlAndClearHistory(url);
                    }
                });
    }

    public void setPageLoaded(boolean actualPageLoaded) {
        this.pageLoaded = actualPageLoaded;
    }

    @Override
    public void dismiss() {
        // 取消用户状态监听
        DeviceManager.getInstance().removeObserver(this);
        // 注销通用广播
        DialogWindowHelper.unregisterCloseReceiver(getOwnerActivity(), userCenterReceiver);

        super.dismiss();

        NetworkChangeListener.unregisterNetworkReceiver(getOwnerActivity());
        DialogWindowHelper.removeDisplayListener(getOwnerActivity(), displayChangeListener);

        unregisterRecoverReceiver();
    }

    @Override
    public void onDetachedFromWindow() {
    }

    /**
     * Inner, non-static, so restoreVideoState() runs against this dialog's web view.
     */
    public class RecoverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is checked again, since any sender could reach the receiver with another
            // action.
            if ("VideoActionBroadcastReceiver.ACTION_RECOVER_VIDEO_STATE".equals(intent.getAction())) {
                restoreVideoState();
            }
        }
    }
}

/*
 * Bridges the user center's H5 pages to native code: a page calls these methods by name on the
 * JavaScript object that UserCenterDialog registers as "opeNativeApi", and results flow back
 * either as returned JSON strings or as calls to opeApi functions on the same AlWebView. Bridge
 * calls arrive on a WebView thread rather than the UI thread, so every method that touches views
 * or dialogs posts its work with runOnUiThread, while plain reads and JSON building run directly.
 * JSON arguments are parsed before anything is posted, so malformed input throws JSONException
 * back to the page with no UI effect. Face verification chains faceVerify, fVStatusHandle and
 * setOnClick, where popup buttons route server-given action strings to account, exit or retry
 * handling.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.webkit.JavascriptInterface;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.m4399.operate.AccountResult;
import cn.m4399.operate.ActionDispatcher;
import cn.m4399.operate.ActivityUtils;
import cn.m4399.operate.ApkUtils;
import cn.m4399.operate.Callback;
import cn.m4399.operate.ClickTrace;
import cn.m4399.operate.CouponDelayManager;
import cn.m4399.operate.Device;
import cn.m4399.operate.FaceVerifier;
import cn.m4399.operate.FaceVerifyListener;
import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.GameCenterDownloader;
import cn.m4399.operate.Logger;
import cn.m4399.operate.OperateCore;
import cn.m4399.operate.PayConfig;
import cn.m4399.operate.PayStatusManager;
import cn.m4399.operate.Prefs;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.FlowController;
import cn.m4399.operate.SdkInitFlow;
import cn.m4399.operate.UiHelper;
import cn.m4399.operate.UserCenterUtils;
import cn.m4399.operate.UserInfo;
import cn.m4399.operate.VideoRecordHelper;
import cn.m4399.operate.ViewInflater;
import cn.m4399.operate.account.AccountFlow;
import cn.m4399.operate.account.LoginCodes;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.extension.ics.QuestionInputFragment;
import cn.m4399.operate.extension.person.BindPhoneDialog;
import cn.m4399.operate.extension.person.CancelAccountHtmlDialog;
import cn.m4399.operate.extension.person.NewBindIdCardFragment;
import cn.m4399.operate.main.authenticate.AuthFlow;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.recharge.coupon.RechargeCouponDialog;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.network.RequestHelper;

import app.dialog2.ChangePasswordDialog;
import app.dialog2.ViceDialog;
import app.ui.AbsActivity;
import app.ui.AbsDialog;
import app.ui.MessageDialog;
import app.ui.ProgressDialog;

import dialog.CustomerServiceLauncher;
import dialog.ImageDialog;

import floatball.Bubble;
import floatball.FlipWatcher;

import model.Result;

import verify.FaceVerifyApi;
import verify.PopupDialog;
import verify.PopupInfo;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;
import cn.m4399.operate.SdkInfo;

/**
 * Keep stops shrinking tools from removing or renaming the class, which matters because the page
 * finds each bridge method by its Java name at runtime.
 */
@Keep
public class UserCenterJsInterface {

    /**
     * Host activity: every posted Runnable runs on its UI thread and it is the parent of each
     * dialog or screen opened here.
     */
    private final Activity activity;
    /**
     * Target of every callJavascript and evaluateJavascript reply; openFullscreenImg also reads
     * its current URL.
     */
    @NonNull
    private final AlWebView alWebView;
    /**
     * Dialog that owns the web view; may be null, and sdk() checks whether it is a
     * RechargeCouponDialog to choose the source text.
     */
    private final Dialog dialog;
    /**
     * Handed back unchanged to the page as the "cid" key in sdk(); UserCenterDialog passes its
     * pageUrl here.
     */
    private final String cid;
    /**
     * Called from hidePlaceholder; in UserCenterDialog this is the callback that marks the page
     * loaded and may call opeApi.onFirstOpenWindow.
     */
    private final Callback<Void> listener;

    public UserCenterJsInterface(Activity activity, @NonNull AlWebView alWebView, Dialog dialog, String cid, Callback<Void> listener) {
        this.activity = activity;
        this.alWebView = alWebView;
        this.dialog = dialog;
        this.cid = cid;
        this.listener = listener;
    }

    /**
     * Launches OperateActivity hosting FullscreenVideoFragment with the URL under VIDEO_URL;
     * UserCenterDialog later restores its own muted video on the recover broadcast.
     */
    @JavascriptInterface
    public void openFullscreenVideo(@NonNull final String url) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AbsActivity.newBuilder(activity, OperateActivity.class)
                        .setFragment(FullscreenVideoFragment.class)
                        .putArg("VIDEO_URL", url)
                        .start();
            }
        });
    }

    /**
     * The image dialog gets the page URL current at the moment the Runnable runs, together with
     * the image source.
     */
    @JavascriptInterface
    public void openFullscreenImg(@NonNull final String imgSrc) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new ImageDialog(activity, alWebView.getUrl(), imgSrc).show();
            }
        });
    }

    /**
     * Opens a secondary ViceDialog from a JSON config with title, url, showNavigationBar and
     * closeVisibility keys; missing booleans read as false and missing strings as empty.
     */
    @JavascriptInterface
    public void openNewWindow(final String data) throws JSONException {
        final JSONObject config = new JSONObject(data);

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Nothing opens if the owning dialog is gone or hidden, so a late call from a
                // closing page is dropped.
                if (dialog != null && dialog.isShowing()) {
                    String title = config.optString("title");
                    String url = config.optString("url");
                    boolean showNavigationBar = config.optBoolean("showNavigationBar");
                    boolean closeBtnVisibility = config.optBoolean("closeVisibility");

                    // 发送一次关闭广播取消页面弹窗
                    DialogWindowHelper.sendViceCloseBroadcast(activity);

                    // The close broadcast above runs first so any secondary window already open is
                    // closed before this one appears.
                    ViceDialog monopolyWeb;
                    // Only with a navigation bar is a builder carrying the title passed, so the
                    // title is ignored otherwise.
                    if (showNavigationBar) {
                        monopolyWeb = new ViceDialog(activity, url, new AbsDialog.DialogBuilder().setTitle(title), closeBtnVisibility);
                    } else {
                        monopolyWeb = new ViceDialog(activity, url, closeBtnVisibility);
                    }
                    monopolyWeb.show();
                }
            }
        });
    }

    /**
     * Shows a CouponVerifyDialog built from a JSON config; the close button is enabled only when a
     * btn_x object is present and not blank once trimmed.
     */
    @JavascriptInterface
    public void bindPhone(final String data) throws JSONException {
        final JSONObject config = new JSONObject(data);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                String title = config.optString("title");
                String btnx = config.optJSONObject("btn_x") != null ? config.optJSONObject("btn_x").toString() : "";
                String content = config.optString("content");

                // Both stay empty unless the config has a buttons array; only the first button and
                // the first entry of its url array are read.
                String name = "";
                String valueUrl = "";
                JSONArray buttons = config.optJSONArray("buttons");
                if (buttons != null) {
                    JSONObject btn = buttons.optJSONObject(0);
                    if (btn != null) {
                        name = btn.optString("name");
                        JSONArray urls = btn.optJSONArray("url");
                        if (urls != null) {
                            JSONObject urlJson = urls.optJSONObject(0);
                            valueUrl = urlJson.optString("value");
                        }
                    }
                }

                // On success the script reaches into the frame named couponIframe and calls that
                // frame's opeApi.onBindPhoneSuccess, not the top page's.
                CouponVerifyDialog dialog = new CouponVerifyDialog(activity, title, content, name, valueUrl, !btnx.trim().isEmpty(), new Callback<Void>() {
                    @Override
                    public void onFinished(Result<Void> result) {
                        alWebView.evaluateJavascript("javascript:window.frames['couponIframe'].frameElement.contentWindow.opeApi.onBindPhoneSuccess()", null);
                    }
                });
                dialog.show();
            }
        });
    }

    /**
     * Sends the close broadcasts for all user center windows, while closeNewWindow sends only the
     * one for the secondary window.
     */
    @JavascriptInterface
    public void hideWindow() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogWindowHelper.sendCloseBroadcasts(activity);
            }
        });
    }

    @JavascriptInterface
    public void closeNewWindow() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogWindowHelper.sendViceCloseBroadcast(activity);
            }
        });
    }

    /**
     * The listener runs before the placeholder is hidden, so UserCenterDialog has updated its
     * page-loaded state by the time the page becomes visible.
     */
    @JavascriptInterface
    public void hidePlaceholder() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener.onFinished(Result.SUCCESS);
                DialogWindowHelper.setPlaceholderParentVisibility(dialog, View.GONE);
            }
        });
    }

    /**
     * Opens the system settings screen with the plain settings action, no particular page.
     */
    @JavascriptInterface
    public void actionSettings() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Settings.ACTION_SETTINGS);
                activity.startActivity(intent);
            }
        });
    }

    /**
     * After the identity card fragment reports back, the settings layout on the page is asked to
     * reload its data.
     */
    @JavascriptInterface
    public void bindIdCardClick(final String url, final String title) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                NewBindIdCardFragment.open(activity, title, url, new Callback<Void>() {
                    @Override
                    public void onFinished(Result<Void> result) {
                        // 监听上级窗口重新加载用户中心数据
                        alWebView.callJavascript("opeApi.personalSettingLayoutRefresh");
                    }
                });
            }
        });
    }

    @JavascriptInterface
    public void changePasswordClick(final String title, final String url, final boolean fullscreen) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ChangePasswordDialog changePassword = new ChangePasswordDialog(activity, url, title, fullscreen);
                changePassword.show();
            }
        });
    }

    /**
     * callback is the name of a page function; AuthFlow's state and message are passed to it as
     * arguments.
     */
    @JavascriptInterface
    public void authenticate(final String callback) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AuthFlow().start(activity, new FlowController() {
                    @Override
                    public void onResult(int state, @Nullable String msg) {
                        alWebView.callJavascript(callback, state, msg);
                    }
                });
            }
        });
    }

    /**
     * A loading dialog covers the check; callback is a page function name passed through to
     * FaceVerifier.
     */
    @JavascriptInterface
    public void faceVerify(final String callback) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                final Dialog loading = ProgressDialog.show(
                        activity, ResourceHelper.stringId("m4399_ope_loading"));

                FaceVerifier.verify(activity,
                        DeviceManager.getInstance().getConfig().faceVerify,
                        DeviceManager.getInstance().getUser().uid, callback, new FaceVerifyListener() {
                    @Override
                    public void onVerified(int status, String msg, String data) {
                        // The loading dialog is dismissed for every status before any branching.
                        loading.dismiss();
                        // Status 184 only shows msg as a toast; no popup is requested.
                        if (status == 184) {
                            UiHelper.showToastText(msg);
                            return;
                        }

                        // 200 maps to success, 201 to limit and any other status to fail; the
                        // chosen enum name is sent to the server by fVStatusHandle.
                        String type;
                        if (status == 200) {
                            type = FaceVerifyApi.Status.success.name();
                        } else if (status == 201) {
                            type = FaceVerifyApi.Status.limit.name();
                        } else {
                            type = FaceVerifyApi.Status.fail.name();
                        }
                        fVStatusHandle(type);
                    }
                });

            }
        });
    }

    /**
     * Asks the server for popup content for the given verification result in the setting scene,
     * then shows a PopupDialog whose buttons each carry an action and value.
     */
    private void fVStatusHandle(String type) {
        FaceVerifyApi.request(null, type, FaceVerifyApi.Scene.setting.code,
                new Callback<PopupInfo>() {
                    @Override
                    public void onFinished(Result<PopupInfo> result) {
                        // On failure the server message is toasted and no popup is shown.
                        if (!result.isSuccess()) {
                            UiHelper.showToastText(result.getMessage());
                            return;
                        }
                        final PopupInfo info = result.getData();
                        // The click listeners cast the DialogInterface back to PopupDialog so
                        // setOnClick can dismiss the same popup.
                        final PopupDialog dialog = new PopupDialog(activity, info,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        setOnClick(activity, (PopupDialog) dialog, info.primary.action, info.primary.value);
                                    }
                                },
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        setOnClick(activity, (PopupDialog) dialog, info.secondary.action, info.secondary.value);
                                    }
                                });

                        // The close icon goes through setOnClick like the two buttons, using the
                        // action and value of info.close.
                        dialog.setOnCloseClick(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        setOnClick(activity, dialog, info.close.action, info.close.value);
                                    }
                                })
                                // h5在线客服
                                .setOnServiceClick(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        CustomerServiceLauncher.newServiceBuilder()
                                                .setFragment(QuestionInputFragment.class)
                                                .setTitleRes(ResourceHelper.stringId("m4399_ope_index_customer_service_web_title"))
                                                .setUrl(info.service.url)
                                                .start(activity, OperateActivity.class);
                                    }
                                });
                        // Recording the FV bubble as shown lets exitPopupHandle remove it later.
                        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface dialog) {
                                DeviceManager.getInstance().getCouponHolder().onShown(Bubble.Type.FV);
                            }
                        });
                        dialog.show();
                    }
                });
    }

    /**
     * Called on the bridge thread; only forwards the module type and name to click tracking.
     */
    @JavascriptInterface
    public void forwardEvent(int moduleType, String name) {
        ClickTrace.track(moduleType, name);
    }

    @JavascriptInterface
    public void screenRecordAct() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                VideoRecordHelper.resumeIfRecording(activity);
            }
        });
    }

    /**
     * Opens customer service with serviceUrl and the optional nested config object; a missing
     * config yields null options.
     */
    @JavascriptInterface
    public void serviceClick(final String data) throws JSONException {

        final JSONObject config = new JSONObject(data);

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                String serviceUrl = config.optString("serviceUrl");
                JSONObject options = config.optJSONObject("config");

                new CustomerServiceLauncher().openCustomerService(activity, serviceUrl, options);
            }
        });
    }

    /**
     * Stores each key's integer under "<uid>-<key>" and returns the whole delay map with every
     * "<uid>-" prefix stripped, so with uid 123 and input {"a":5} the entry "123-a" is saved and
     * "a":5 comes back; a non-integer value throws, leaving earlier keys stored.
     */
    @JavascriptInterface
    public String sync(final String obj) throws JSONException {
        CouponDelayManager delayManager = DeviceManager.getInstance().getCouponDelays();
        JSONObject json = new JSONObject(obj);
        Iterator<String> jsonKey = json.keys();
        while (jsonKey.hasNext()){
            String key = jsonKey.next();
            delayManager.getDelays().put(DeviceManager.getInstance().getUser().uid+"-"+key, json.getInt(key));
            delayManager.syncDelays();
        }
        return delayManager.getDelays().toString().replaceAll(DeviceManager.getInstance().getUser().uid+"-","");
    }

    /**
     * Returns model, OS version, API level and network type as a JSON object string.
     */
    @JavascriptInterface
    public String device() throws JSONException {
        return new JSONStringer()
                .object()
                .key("model").value(Build.MODEL)
                .key("version").value(Device.osVersion)
                .key("api").value(Build.VERSION.SDK_INT)
                .key("network").value(Device.getNetworkType())
                .endObject()
                .toString();
    }

    /**
     * Builds game identity JSON; union is empty when no pay config exists yet.
     */
    @JavascriptInterface
    public String game() throws JSONException {
        final PayConfig payConfig = PayStatusManager.getInstance().getPayConfig();

        return new JSONStringer()
                .object()
                .key("union").value(payConfig == null ? "" : payConfig.gameUnion)
                .key("key").value(OperateCore.getInstance().getOptions().getGameKey())
                .key("gameName")
                .value(DeviceManager.getInstance().getConfig().game.name)
                .key("pkgName").value(ViewInflater.getContext().getPackageName())
                .key("clientId").value(DeviceManager.getInstance().getConfig().game.clientId)
                .key("boxId").value(DeviceManager.getInstance().getConfig().box.boxId)
                .key("forumId").value(DeviceManager.getInstance().getConfig().box.forumId)
                .key("circleId").value(DeviceManager.getInstance().getConfig().box.circleId)
                .key("orientation")
                .value(OperateCore.getInstance().getOptions().getOrientation())
                .key("team").value(DeviceManager.getInstance().getConfig().game.team)
                .endObject()
                .toString();
    }

    /**
     * Reports whether the game box app is installed, the device udid and the box version name and
     * code.
     */
    @JavascriptInterface
    public String gameBox() throws JSONException {
        return new JSONStringer()
                .object()
                // 是否安装盒子
                .key("installed").value(ActivityUtils.isGameBoxInstalled())
                .key("udid").value(DeviceManager.getInstance().getUdid())
                // 盒子信息
                .key("versionName").value(SdkInfo.getBoxVersionName())
                .key("versionCode").value(SdkInfo.getBoxVersionCode())
                .endObject()
                .toString();
    }

    /**
     * Asks for confirmation before logging out; the cancel button only dismisses.
     */
    @JavascriptInterface
    public void logoutClick() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MessageDialog dialog = new MessageDialog(activity,
                        new AbsDialog.DialogBuilder()
                                .setPositiveButtonRes(ResourceHelper.stringId("m4399_ope_uc_action_logout"),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // The loading flag is set before the close
                                                // broadcasts so the logout that follows starts in
                                                // the loading state.
                                                AccountFlow.setLoading(true);
                                                dialog.dismiss();
                                                DialogWindowHelper.sendCloseBroadcasts(activity);
                                            }
                                        })
                                .setNegativeButtonRes(ResourceHelper.stringId("m4399_action_cancel"),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }), ResourceHelper.stringId("m4399_ope_uc_logout_warning_msg"));
                dialog.show();
            }
        });
    }

    /**
     * Opens the account cancellation page in a dialog with the given title, URL and fullscreen
     * flag.
     */
    @JavascriptInterface
    public void cancelAccountClick(final String url, final String title, final boolean fullscreen) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CancelAccountHtmlDialog dialog = new CancelAccountHtmlDialog(activity, title, url, fullscreen);
                dialog.show();
            }
        });
    }

    /**
     * The page's settings layout is refreshed on dismissal only when the dialog's resultCode is 1
     * or 2, so a plain close causes no reload.
     */
    @JavascriptInterface
    public void bindPhoneClick(final String url, final String title, final boolean fullscreen) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final BindPhoneDialog dialog = new BindPhoneDialog(activity, title, url, fullscreen);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface _dialog) {
                        if (dialog.resultCode == 1 || dialog.resultCode == 2) {
                            // 监听上级窗口重新加载用户中心数据
                            alWebView.callJavascript("opeApi.personalSettingLayoutRefresh");
                        }
                    }
                });
                dialog.show();
            }
        });
    }

    /**
     * Parses the JSON into an ActionDispatcher action and performs it directly on the calling
     * thread.
     */
    @JavascriptInterface
    public void performAction(String data) throws JSONException {
        JSONObject jsonObject = new JSONObject(data);
        ActionDispatcher.Action action = new ActionDispatcher.Action();
        action.parse(jsonObject);
        ActionDispatcher.perform(activity, action);
    }

    /**
     * Reports a domain and its status to the request cache that also supplies lookupUrl's result.
     */
    @JavascriptInterface
    public void reportDomain(String domain, int status) {
        RequestHelper.getCache().report(domain, status);
    }

    /**
     * Returns whatever the request cache resolves for url.
     */
    @JavascriptInterface
    public String lookupUrl(String url) {
        return RequestHelper.getCache().resolve(url);
    }

    @JavascriptInterface
    public void log(String message, String data) {
        Logger.debugLongFormatted("%s, %s", message, data);
    }

    /**
     * Returns layout and SDK facts as JSON; source text depends on whether the owning dialog is
     * the recharge coupon dialog.
     */
    @JavascriptInterface
    public String sdk() throws JSONException {
        // 是否竖屏
        boolean isPortrait = DeviceManager.getInstance().getCouponHolder().isPortrait();

        // 关闭按钮宽、高
        int closeBtnW = ResourceHelper.dipToPx(isPortrait ? 64 : 16);
        // Close button size in px from dp values: 64 by 20 in portrait, 16 by 48 otherwise.
        int closeBtnH = ResourceHelper.dipToPx(isPortrait ? 20 : 48);
        boolean rechargeCouponPage = dialog instanceof RechargeCouponDialog;
        String source = ResourceHelper.getString(ResourceHelper.stringId(rechargeCouponPage ? "m4399_ope_could_game_coupon_pay"
                : "m4399_ope_could_game_coupon_general"));
        JSONStringer stringer = new JSONStringer()
                .object()
                .key("isPortrait").value(isPortrait)
                .key("source").value(source)
                .key("device").value(DeviceManager.getInstance().getUid())
                .key("env").value(DeviceManager.getInstance().getEnvId())
                .key("versionName").value(SdkInfo.getVersionName())
                .key("versionCode").value(SdkInfo.getVersionCode())
                .key("ua").value(ViewInflater.getInstance().getUserAgent())
                .key("screenRecordSupport").value(VideoRecordHelper.isRecording())
                .key("cid").value(cid) ;
        // Window size keys are added only on API 23 and above; older devices get the JSON without
        // them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // 分别为窗口宽度、高度、左窗口宽度、右窗口宽度、关闭按钮宽度、高度 根据ui图 * 2
            int window_w = ResourceHelper.pxToDip(2 * DialogWindowHelper.getWindowDimension(dialog.getWindow(), "width"));
            int window_h = ResourceHelper.pxToDip(2 * DialogWindowHelper.getWindowDimension(dialog.getWindow(), "height"));
            int main_w = ResourceHelper.pxToDip(2 * DialogWindowHelper.getWindowDimension(dialog.getWindow(), "left"));
            int side_w = ResourceHelper.pxToDip(2 * DialogWindowHelper.getWindowDimension(dialog.getWindow(), "viceWidth"));
            int close_w = ResourceHelper.pxToDip(2 * closeBtnW);
            int close_h = ResourceHelper.pxToDip(2 * closeBtnH);
            // Width and viceWidth exclude the doubled close button width, so with window_w 700 and
            // close_w 128 the page gets width 572.
            stringer.key("width").value(window_w - close_w)
                    .key("height").value(window_h)
                    .key("mainWidth").value(main_w)
                    .key("viceWidth").value(side_w - close_w)
                    .key("closeWidth").value(close_w)
                    .key("closeHeight").value(close_h);
        }

        return stringer.endObject().toString();
    }

    /**
     * Returns the signed-in user's identity and token as JSON; accountType comes from stored prefs
     * and falls back to the literal default.
     */
    @JavascriptInterface
    public String user() throws JSONException {
        final UserModel user = DeviceManager.getInstance().getUser();
        return new JSONStringer()
                .object()
                .key("uid").value(user.uid)
                .key("accessToken").value(user.accessToken)
                .key("state").value(user.state)
                .key("avatar").value(user.avatar)
                .key("nick").value(user.nick)
                .key("name").value(user.name)
                .key("server").value(user.server)
                .key("accountType").value(Prefs.getString("key_login_type", "4399"))
                .key("vipLevel").value(user.level)
                .endObject()
                .toString();
    }

    /**
     * Shows the account error message with code 606 and the page's toast text, on the activity
     * held by DeviceManager rather than this interface's.
     */
    @JavascriptInterface
    public void kickOut(String data) throws JSONException {
        final JSONObject config = new JSONObject(data);
        AccountFlow.showErrorMessage(DeviceManager.getInstance().getActivity(), 606,
                config.optString("toast"));
    }

    /**
     * Read directly on the bridge thread, while setShowSphere posts its write to the UI thread.
     */
    @JavascriptInterface
    public boolean getShowSphere() {
        return DeviceManager.getInstance().getCouponHolder().isShowSphere();
    }

    @JavascriptInterface
    public void setShowSphere(final boolean val, final String showType) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DeviceManager.getInstance().getCouponHolder().setShowSphere(val, showType);
            }
        });
    }

    @JavascriptInterface
    public boolean supportSensor() {
        return FlipWatcher.hasSensor();
    }

    /**
     * When the config requires the game box and it is not installed, a download prompt replaces
     * the switch; otherwise quick login starts and only failures are toasted.
     */
    @JavascriptInterface
    public void switchAccount() {
        if (!ActivityUtils.isGameBoxInstalled() && DeviceManager.getInstance().getConfig().account.requireGameBox) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new GameCenterDownloader().downloadWithCode(activity, GameCenterDownloader.getGameConfig().switchTip, false, ResourceHelper.stringId("m4399_ope_game_box_from_switch"));
                }
            });
        } else {
            AccountFlow.quickLogin(activity, 22, new Callback<UserModel>() {
                @Override
                public void onFinished(Result<UserModel> result) {
                    if (!result.isSuccess()) {
                        UiHelper.showToastText(result.getMessage());
                    }
                }
            });
        }
    }

    /**
     * Used by the popup's switch_account action; on success the popup closes and the settings page
     * reloads, on failure the popup stays and the message is toasted.
     */
    private void switchAccount(Activity activity, DialogInterface dialog) {
        AccountFlow.quickLogin(activity, 25, new Callback<UserModel>() {
            @Override
            public void onFinished(Result<UserModel> result) {
                if (result.isSuccess()) {
                    dialog.dismiss();
                    // 监听上级窗口重新加载用户中心数据
                    alWebView.callJavascript("opeApi.personalSettingLayoutRefresh");
                } else {
                    UiHelper.showToastText(result.getMessage());
                }
            }
        });
    }

    /**
     * Runs the anti addiction check with a progress dialog; an expired login only toasts and keeps
     * the popup open.
     */
    private void exitPopupHandle(Activity activity, DialogInterface dialog) {
        final ProgressDialog progress = ProgressDialog.show(activity, ResourceHelper.stringId("m4399_ope_loading"));
        DeviceManager.getInstance().getAntiAddiction().check(DeviceManager.getInstance().getUser(), true, false, new Callback<AccountResult>() {
            @Override
            public void onFinished(Result<AccountResult> result) {
                progress.dismiss();
                if (LoginCodes.isLoginExpired(result)) {
                    UiHelper.showToastText(result.getMessage());
                    return;
                }
                // Past the expiry check the popup closes and the page refreshes, login is finished
                // only for an OK result, and the FV bubble and anti addiction state are cleared
                // either way.
                dialog.dismiss();
                // 监听上级窗口重新加载用户中心数据
                alWebView.callJavascript("opeApi.personalSettingLayoutRefresh");
                if (LoginCodes.isLoginOk(result)) {
                    LoginCodes.finishLogin();
                }
                DeviceManager.getInstance().getCouponHolder().remove(Bubble.Type.FV);
                DeviceManager.getInstance().getAntiAddiction().reset();

            }
        });
    }

    /**
     * Routes a popup action string; an action matching no case does nothing and leaves the popup
     * open.
     */
    private void setOnClick(Activity activity, Dialog dialog, String action, String value) {
        switch (action) {
            // Marks init finished with an empty user, shuts the core down, then dismisses and
            // stops anti addiction before closing the user center windows.
            case "exit_game":
                SdkInitFlow.finishInit(false, new UserInfo());
                OperateCore.getInstance().shutdown();
                dialog.dismiss();
                DeviceManager.getInstance().getAntiAddiction().stop();
                UserCenterUtils.sendCloseBroadcast(activity);
                break;
            case "switch_account":
                switchAccount(activity, dialog);
                break;
            case "fv_exit_popup":
                dialog.dismiss();
                // 监听上级窗口重新加载用户中心数据
                alWebView.callJavascript("opeApi.personalSettingLayoutRefresh");
                break;
            // The popup is not dismissed here; the game box opens at the game forum from the
            // activity held by DeviceManager.
            case "go_to_gamebox":
                new GameBoxLauncher()
                        .withExternalTrace(ResourceHelper.stringId("m4399_ope_game_box_from_index"))
                        .withGameForum()
                        .dispatch(DeviceManager.getInstance().getActivity());
                break;
            case "exit_popup":
                exitPopupHandle(activity, dialog);
                break;
            // Dismisses the popup and stops anti addiction before quitting the game.
            case "kill_process":
                dialog.dismiss();
                DeviceManager.getInstance().getAntiAddiction().stop();
                SdkInfo.quitGame(DeviceManager.getInstance().getActivity());
                break;
            // Starts face verification again with value as the page callback name, then dismisses
            // the current popup.
            case "face_detect":
                faceVerify(value);
                dialog.dismiss();
                break;
        }
    }
}

/*
 * Runs the SDK's login, user-switch and auto-login flows and delivers their result to the caller's
 * callback. The entry points store the activity, scene and callback in this shared singleton, then
 * pick a route: the game-box app, quick login, or the web credential page, with a progress dialog
 * shown while the web login config loads. Successful routes reach onLoginSuccess, which saves the
 * user and runs the adult and anti-addiction checks. finishLogin then runs phone binding and the
 * privacy check before notifying the platform and calling notifyResult. notifyResult maps the
 * code, clears the one-shot callback and notifies Observable observers with the user; once a
 * result is delivered, a later finishLogin only refreshes coupons.
 */
package cn.m4399.operate.account;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.ui.AbsActivity;
import app.ui.HtmlFragment;
import app.ui.ProgressDialog;
import cn.m4399.operate.ActivityUtils;
import cn.m4399.operate.AdultVerifier;
import cn.m4399.operate.Analytics;
import cn.m4399.operate.AppEvents;
import cn.m4399.operate.BubbleBuilder;
import cn.m4399.operate.Callback;
import cn.m4399.operate.GameCenterDownloader;
import cn.m4399.operate.Logger;
import cn.m4399.operate.OperateCore;
import cn.m4399.operate.PopupQueue;
import cn.m4399.operate.PrivacyChecker;
import cn.m4399.operate.Prefs;
import cn.m4399.operate.QuickLoginLabels;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.SdkInitFlow;
import cn.m4399.operate.UiHelper;
import cn.m4399.operate.UserInfo;
import cn.m4399.operate.VipNoticeManager;
import cn.m4399.operate.AccountResult;
import cn.m4399.operate.ActivityNoticeLoader;
import cn.m4399.operate.ApkUtils;
import cn.m4399.operate.ViewInflater;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.network.HttpRequest;
import model.Result;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Observable;

class LoginManager extends Observable {
    /**
     * Eager singleton. All login state below is shared across flows, so starting a new flow
     * overwrites the previous flow's callback, scene and activity.
     */
    private static final LoginManager instance = new LoginManager();

    /**
     * One-shot: notifyResult clears it before calling it. While it is null, notifyResult only logs
     * a warning.
     */
    private Callback<UserModel> loginCallback;
    /**
     * Only switchUser assigns it. It is told of success once anti-addiction accepts the user or
     * asks for a captcha.
     */
    private Callback<Void> switchCallback;
    /**
     * Built by onLoginSuccess and delivered later by finishLogin, after phone binding and the
     * privacy check.
     */
    private Result<UserModel> lastResult;
    /**
     * Caller's scene code. finishLogin reports the login to the platform for scene 10 and scenes
     * 21 to 25.
     */
    private int scene;
    /**
     * Reset by each entry point and by verifyOauth. Once it is true, finishLogin skips binding and
     * delivery and only refreshes coupons.
     */
    private boolean resultDelivered; // whether the login result has been delivered

    /**
     * Title for the login web page and the quick-login screen. login sets it to the login title
     * and the two switch methods set it to the switch title; autoLogin leaves it unchanged.
     */
    int titleResId;
    /**
     * Held weakly so the singleton does not keep a finished activity alive. As a result,
     * finishLogin and checkPermission may find it cleared.
     */
    private WeakReference<Activity> activityRef;

    static LoginManager getInstance() {
        return instance;
    }

    /**
     * Shows a progress dialog and loads the web login config with openWebLogin(true). A failure is
     * delivered at once, and an already logged-in answer is handled with code 20. Otherwise the
     * route is chosen in this order: a forced game box (or a download prompt if it is not
     * installed), an installed and enabled game box, quick login, then the web credential page.
     */
    void login(final Activity activity, final int scene, final Callback<UserModel> callback) {
        resultDelivered = false;
        activityRef = new WeakReference<>(activity);
        this.scene = scene;
        titleResId = ResourceHelper.getStringRes("m4399_ope_account_login");
        loginCallback = callback;

        final Dialog dialog = ProgressDialog.show(activity, ResourceHelper.getStringRes("m4399_ope_loading"));
        final AccountWebLogin accountWebLogin = new AccountWebLogin();
        accountWebLogin.openWebLogin(true, new Callback<OauthModel>() {
            @Override
            public void onResult(Result<OauthModel> oauthResult) {
                if (!oauthResult.isSuccess()) {
                    notifyResult(new Result<>(oauthResult));
                    dismissDialog(activity, dialog);
                    return;
                }

                final OauthModel oauth = oauthResult.getData();
                // The session from the web config is used directly: a valid user goes on to
                // onLoginSuccess, while an invalid one is delivered with an empty user.
                if (oauth.isLoggedIn()) {
                    handleLoginResponse(new Result<>(20, oauthResult.isSuccess(),
                            oauthResult.getMessage(), oauthResult.getData()));
                    dismissDialog(activity, dialog);
                    return;
                }

                // Use game box.
                DeviceManager config = DeviceManager.getInstance();
                if (config.getConfig().gameBox.gameBoxForced) {
                    if (ActivityUtils.isGameBoxInstalled()) {
                        startGameBoxOauth(activity, "com.m4399.gamecenter.action.OAUTH");
                    } else {
                        new GameCenterDownloader().downloadWithCode(activity,
                                GameCenterDownloader.getGameConfig().loginTip,
                                false,
                                ResourceHelper.getStringRes("m4399_ope_game_box_from_login"));
                    }
                    // The game-box and download routes take over the UI from here, so the dialog
                    // is dismissed now. The quick-login and web routes below pass the dialog on
                    // and dismiss it when their own request ends.
                    dismissDialog(activity, dialog);
                } else if (ActivityUtils.isGameBoxInstalled()
                        && DeviceManager.getInstance().getConfig().gameBox.gameBoxEnabled) {
                    startGameBoxOauth(activity, "com.m4399.gamecenter.action.OAUTH");
                    dismissDialog(activity, dialog);
                } else if (isQuickLoginEnabled()) {
                    verifyOauth(activity, dialog, accountWebLogin, oauth);
                } else {
                    loginWithCredentials(activity, dialog, oauth.webMainUrl, oauth.webBackupUrl, accountWebLogin);
                }
            }
        });
    }

    /**
     * Works like login but for switching: the game-box checks run before any dialog, and
     * openWebLogin(false) has no logged-in shortcut. onSwitched is kept in switchCallback and told
     * of success from onLoginSuccess.
     */
    void switchUser(final Activity activity, final int scene, Callback<UserModel> callback, Callback<Void> onSwitched) {
        resultDelivered = false;
        activityRef = new WeakReference<>(activity);
        this.scene = scene;
        titleResId = ResourceHelper.getStringRes("m4399_ope_account_switch");
        loginCallback = callback;
        switchCallback = onSwitched;

        // Use game box.
        final DeviceManager config = DeviceManager.getInstance();
        if (config.getConfig().gameBox.gameBoxForced) {
            if (ActivityUtils.isGameBoxInstalled()) {
                startGameBoxOauth(activity, "com.m4399.gamecenter.action.SWITCH_USER");
            } else {
                new GameCenterDownloader().downloadWithCode(activity,
                        GameCenterDownloader.getGameConfig().switchTip,
                        false,
                        ResourceHelper.getStringRes("m4399_ope_game_box_from_switch"));
            }
            // The game-box and download routes return without showing a dialog or delivering a
            // result from this method.
            return;
        } else if (ActivityUtils.isGameBoxInstalled()
                && DeviceManager.getInstance().getConfig().gameBox.gameBoxEnabled) {
            startGameBoxOauth(activity, "com.m4399.gamecenter.action.SWITCH_USER");
            return;
        }

        final Dialog dialog = ProgressDialog.show(activity, ResourceHelper.getStringRes("m4399_ope_loading"));
        final AccountWebLogin accountWebLogin = new AccountWebLogin();
        accountWebLogin.openWebLogin(false, new Callback<OauthModel>() {
            @Override
            public void onResult(Result<OauthModel> oauthResult) {
                if (oauthResult.isSuccess()) {
                    final OauthModel oauth = oauthResult.getData();
                    if (isQuickLoginEnabled()) {
                        verifyOauth(activity, dialog, accountWebLogin, oauth);
                    } else {
                        loginWithCredentials(activity, dialog, oauth.webMainUrl, oauth.webBackupUrl, accountWebLogin);
                    }
                } else {
                    notifyResult(new Result<>(oauthResult));
                    dismissDialog(activity, dialog);
                }
            }
        });
    }

    /**
     * Same routing as switchUser, but switchCallback is left untouched, so a value stored by an
     * earlier switchUser still receives success.
     */
    void switchAccount(final Activity activity, final int scene, Callback<UserModel> callback) {
        resultDelivered = false;
        activityRef = new WeakReference<>(activity);
        this.scene = scene;
        titleResId = ResourceHelper.getStringRes("m4399_ope_account_switch");
        loginCallback = callback;

        // Use game box.
        final DeviceManager config = DeviceManager.getInstance();
        if (config.getConfig().gameBox.gameBoxForced) {
            if (ActivityUtils.isGameBoxInstalled()) {
                startGameBoxOauth(activity, "com.m4399.gamecenter.action.SWITCH_USER");
            } else {
                new GameCenterDownloader().downloadWithCode(activity,
                        GameCenterDownloader.getGameConfig().switchTip,
                        false,
                        ResourceHelper.getStringRes("m4399_ope_game_box_from_switch"));
            }
            return;
        } else if (ActivityUtils.isGameBoxInstalled()
                && DeviceManager.getInstance().getConfig().gameBox.gameBoxEnabled) {
            startGameBoxOauth(activity, "com.m4399.gamecenter.action.SWITCH_USER");
            return;
        }

        final Dialog dialog = ProgressDialog.show(activity, ResourceHelper.getStringRes("m4399_ope_loading"));
        final AccountWebLogin accountWebLogin = new AccountWebLogin();
        accountWebLogin.openWebLogin(false, new Callback<OauthModel>() {
            @Override
            public void onResult(Result<OauthModel> oauthResult) {
                if (oauthResult.isSuccess()) {
                    final OauthModel oauth = oauthResult.getData();
                    if (isQuickLoginEnabled()) {
                        verifyOauth(activity, dialog, accountWebLogin, oauth);
                    } else {
                        loginWithCredentials(activity, dialog, oauth.webMainUrl, oauth.webBackupUrl, accountWebLogin);
                    }
                } else {
                    notifyResult(new Result<>(oauthResult));
                    dismissDialog(activity, dialog);
                }
            }
        });
    }

    /**
     * Restores a saved user without the login UI. A valid server session must still pass the
     * agreement check: acceptance goes to onLoginSuccess, code 5 shows the upgrade prompt, and
     * anything else ends init as not logged in, clears the user and shows the intercept popup. A
     * missing or invalid session clears the current user, logs the account flow out and delivers
     * the result with an empty user.
     */
    void autoLogin(final Activity activity, final UserModel user, final int scene,
                   final Callback<UserModel> callback) {
        resultDelivered = false;
        activityRef = new WeakReference<>(activity);
        // An invalid user gets the callback directly with Result.FAILURE. This skips notifyResult,
        // so the code is not mapped and observers are not notified.
        if (!user.isValid()) {
            callback.onResult(new Result<>(Result.FAILURE, user));
            return;
        }
        this.scene = scene;
        this.loginCallback = callback;

        final AccountWebLogin accountWebLogin = new AccountWebLogin();
        accountWebLogin.login(user, new Callback<OauthModel>() {
            @Override
            public void onResult(Result<OauthModel> result) {
                final OauthModel oauth = result.getData();
                if (oauth != null && oauth.user.isValid()) {
                    // check the agreement protocol
                    final Callback<Void> intercepted =
                            new Callback<Void>() {
                                @Override
                                public void onResult(Result<Void> result) {
                                    if (result.isSuccess()) {
                                        onLoginSuccess(oauth);
                                    } else {
                                        // Neither this branch nor the one below calls
                                        // notifyResult, so loginCallback stays set.
                                        if (result.getCode() == 5) {
                                            ApkUtils.showUpgrade(DeviceManager.getInstance().getActivity());
                                        } else {
                                            SdkInitFlow.finishInit(false, new UserInfo());
                                            LogoutHelper.clearUser(oauth.user, true);

                                            Activity activity = DeviceManager.getInstance().getActivity();
                                            LoginInterceptPopup.showInterceptPopup(activity);
                                        }
                                    }
                                }
                            };
                    AgreementProtocol.checkProtocol(activity, intercepted);
                    return;
                }
                LogoutHelper.clearUser(DeviceManager.getInstance().getUser(), true);
                AccountFlow.logout();
                notifyResult(new Result<>(result, new UserModel()));
            }
        });
    }

    /**
     * Posts the device params plus the current user's state and the login-window label key. The
     * parsed AgreementInfo, or the error, goes straight to the callback.
     */
    void requestLoginLabels(Callback<AgreementInfo> callback) {
        final HashMap<String, String> params = DeviceManager.getInstance().getParamsMap();
        params.put("state", DeviceManager.getInstance().getUser().state);
        params.put("key", "sdk_login_window");

        HttpRequest.post()
                .url("https://m.4399api.com/openapiv2/label-index.html")
                .addBodyParams(params)
                .sendAs(AgreementInfo.class, callback
                );
    }

    /**
     * Also called by GameBoxLoginHelper. No data gives an empty-user result. An invalid user
     * clears the current user while keeping record settings, then gives an empty-user result. A
     * valid user goes to onLoginSuccess, and its result is delivered later by finishLogin.
     */
    void handleLoginResponse(Result<OauthModel> response) {
        final OauthModel oauth = response.getData();
        if (oauth == null) {
            notifyResult(new Result<>(response, new UserModel()));
            return;
        }
        final UserModel user = oauth.user;
        if (!user.isValid()) {
            LogoutHelper.clearUser(DeviceManager.getInstance().getUser(), false);
            notifyResult(new Result<>(response, new UserModel()));
            return;
        }

        onLoginSuccess(oauth);
    }

    /**
     * The user is saved first, so it is stored even in offline mode, where the method stops before
     * the checks and no result is delivered.
     */
    private void onLoginSuccess(OauthModel oauth) {
        final UserModel user = oauth.user;
        lastResult = new Result<>(Result.SUCCESS, oauth.user);

        saveUser(user);

        // When offline, skip the anti-addiction check and the login callback.
        if (OperateCore.getInstance().getSdkConfig().isOfflineMode()) {
            return;
        }

        AgreementProtocol.reset();

        Analytics.report();

        // The adult result itself is not read; its callback only starts the anti-addiction check,
        // after disabling anti-addiction first.
        AdultVerifier.checkAdult(new Callback<Boolean>() {
            @Override
            public void onResult(Result<Boolean> adultResult) {
                DeviceManager.getInstance().getAntiAddiction().setEnabled(false);
                DeviceManager.getInstance().getAntiAddiction().checkUser(user, new Callback<AccountResult>() {
                    @Override
                    public void onResult(Result<AccountResult> switchResult) {
                        // An expired login only shows the server message. An accepted login calls
                        // finishLogin unless bind info is present, and switchCallback, if set,
                        // gets success. Any other result notifies switchCallback only when a
                        // captcha is required.
                        if (LoginCodes.isLoginExpired(switchResult)) {
                            UiHelper.showToastText(switchResult.getMessage());
                        } else if (LoginCodes.isLoginOk(switchResult)) {
                            if (!LoginCodes.hasBindInfo(switchResult)) {
                                finishLogin();
                            }

                            if (switchCallback != null) {
                                switchCallback.onResult(Result.SUCCESS);
                            }
                        } else {
                            if (switchCallback != null && LoginCodes.isCaptchaRequired(switchResult)) {
                                switchCallback.onResult(Result.SUCCESS);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Stores the user in DeviceManager and puts the name at the head of the history list, which
     * keeps at most five distinct names.
     */
    private void saveUser(UserModel user) {
        DeviceManager.getInstance().saveUser(user);
        HistoryAccounts.addHistoryAccount(user.name);
    }

    /**
     * Last stage of a login: phone binding, then the privacy check, then init and platform
     * notification, coupons and notices, and finally the result and the greeting. Each step goes
     * on only on success, and binding also needs code 0, so a failed step ends the flow with no
     * result.
     */
    void finishLogin() {
        if (resultDelivered) {
            DeviceManager.getInstance().getCouponHolder().refresh();
            return;
        }

        LoginBindPhone.startBindPhone(activityRef.get(), new Callback<Void>() {
            @Override
            public void onResult(Result<Void> bindResult) {
                if (bindResult.isSuccess() && bindResult.getCode() == 0) {
                    checkPermission(new Callback<Void>() {
                        @Override
                        public void onResult(Result<Void> permResult) {
                            if (permResult.isSuccess()) {
                                final UserModel user = DeviceManager.getInstance().getUser();
                                SdkInitFlow.finishInit(user.isValid(), user.toUser());
                                // Notify platform.
                                if (scene == 24
                                        || scene == 22
                                        || scene == 21
                                        || scene == 23
                                        || scene == 25) {
                                    LogoutHelper.clearUser(user, false);
                                    OperateCore.getInstance().getPlatform()
                                            .onLogin(scene == 22, user.toUser());
                                } else if (scene == 10) {
                                    // Init was already reported (not logged in) before the prompt.
                                    OperateCore.getInstance().getPlatform().onLogin(false, user.toUser());
                                }
                                // Fetch coupons.
                                DeviceManager.getInstance().getCouponHolder().refresh();
                                new VipNoticeManager().requestNotice();
                                ActivityNoticeLoader.showNotice();
                                PopupQueue.load();
                                DeviceManager.getInstance().commentManager.checkComment();
                                // Trigger UI update and callback.
                                notifyResult(lastResult);
                                // Setup Greeting
                                showGreeting(user);

                                AppEvents.getInstance().flush();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * If the activity is gone, the callback is never called, and finishLogin stops before init and
     * the result.
     */
    private void checkPermission(@NonNull Callback<Void> callback) {
        Activity activity = activityRef.get();
        if (ActivityUtils.isAlive(activity)) {
            PrivacyChecker.getInstance().checkPrivacy(activity, callback);
        }
    }

    /**
     * Dismisses only while the activity is alive, since dismissing a dialog of a finished activity
     * can throw. Any exception is printed and ignored.
     */
    final void dismissDialog(Activity activity, Dialog dialog) {
        if (ActivityUtils.isAlive(activity) && dialog != null) {
            try {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (Exception e) {
                // Maybe run to here unexpectedly.
                e.printStackTrace();
            }
        }
    }

    /**
     * Quick login applies when the last login type is "phone" or "quick", or when the stored flag
     * is set, which defaults to true. Example: the default type with the flag cleared by
     * disableQuickLogin gives false, while type "phone" gives true regardless of the flag.
     */
    boolean isQuickLoginEnabled() {
        String loginType = Prefs.getString("key_login_type", "4399");
        return "phone".equals(loginType) || "quick".equals(loginType)
                || Prefs.getBoolean("Login.KEY_USE_QUICK_LOGIN", true);
    }

    /**
     * Only affects users whose last login type is neither "phone" nor "quick".
     */
    void disableQuickLogin() {
        Prefs.putBoolean("Login.KEY_USE_QUICK_LOGIN", false);
    }

    /**
     * Tries quick login and falls back to the web page. Unsupported quick login goes to
     * loginWithCredentials, which then owns the dialog. A failed config fetch gives code 26
     * through handleLoginResponse, which notifyResult passes through as a failure.
     */
    private void verifyOauth(final Activity activity, final Dialog dialog,
                             final AccountWebLogin accountWebLogin, final OauthModel oauth) {
        resultDelivered = false;

        final QuickLoginFlow quickLogin = new QuickLoginFlow();
        quickLogin.checkQuickLoginSupport(new Callback<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                if (result.isSuccess()) {
                    fetchLoginInfo();
                } else {
                    loginWithCredentials(activity, dialog, oauth.webMainUrl,
                            oauth.webBackupUrl, accountWebLogin);
                }
            }

            private void fetchLoginInfo() {
                quickLogin.fetchLoginInfo(new Callback<QuickLoginLabels.QuickLoginConfig>() {
                    @Override
                    public void onResult(Result<QuickLoginLabels.QuickLoginConfig> result) {
                        if (result.isSuccess()) {
                            final QuickLoginLabels.QuickLoginConfig loginConfig = result.getData();
                            quickLogin.startQuickLogin(activity,
                                    createRelayClickListener(loginConfig.leftUrl),
                                    createRelayClickListener(loginConfig.rightUrl));
                        } else {
                            handleLoginResponse(new Result<OauthModel>(
                                    26, false, result.getMessage()));
                        }
                        dismissDialog(activity, dialog);
                    }

                    // Each side button of the quick-login screen opens the web login at its
                    // configured URL and closes the screen it was tapped on.
                    private View.OnClickListener createRelayClickListener(final String url) {
                        return new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                startLoginWeb(activity, url);
                                // 把快速登录页面关闭
                                if (view.getContext() instanceof Activity) {
                                    final Activity activity = (Activity) view.getContext();
                                    activity.finish();
                                }
                            }
                        };
                    }
                }, titleResId);
            }
        });
    }

    /**
     * validateUrls picks a usable URL from the main and backup ones. If there is none, the failure
     * is delivered through notifyResult's code mapping. The dialog is dismissed either way.
     */
    final void loginWithCredentials(Activity activity, Dialog dialog, String webMainUrl,
                                    String webBackupUrl, AccountWebLogin accountWebLogin) {
        accountWebLogin.validateUrls(webMainUrl, webBackupUrl, new Callback<String>() {
            @Override
            public void onResult(Result<String> loginResult) {
                if (loginResult.isSuccess()) {
                    startLoginWeb(activity, loginResult.getData());
                } else {
                    notifyResult(new Result<>(loginResult));
                }
                dismissDialog(activity, dialog);
            }
        });
    }

    /**
     * Opens LoginWebFragment inside OperateActivity, titled by titleResId so the page reads as
     * login or as switch.
     */
    final void startLoginWeb(Activity activity, String url) {
        HtmlFragment.newBuilder()
                .setFragment(LoginWebFragment.class)
                .setTitleRes(titleResId)
                .setUrl(url)
                .start(activity, OperateActivity.class);
    }

    /**
     * Inflates the banner and shows the greeting in a bubble posted 1000 ms later, shown for 3000.
     * An empty greeting shows nothing, and any Throwable is swallowed so the greeting cannot break
     * login.
     */
    private void showGreeting(UserModel user) {
        try {
            ViewInflater.inflate(ResourceHelper.getLayoutId("m4399_ope_login_banner"));
            final TextView greeting = (TextView) ViewInflater
                    .findView(ResourceHelper.getIdRes("m4399_ope_banner_login_greeting"));
            if (TextUtils.isEmpty(user.greeting)) {
                return;
            }

            greeting.setText(user.greeting);

            greeting.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @SuppressLint("RtlHardcoded")
                @Override
                public boolean onPreDraw() {
                    // The listener runs only once. Returning false cancels this frame, so the text
                    // is redrawn left-aligned when it wrapped onto more than one line.
                    greeting.getViewTreeObserver().removeOnPreDrawListener(this);
                    if (greeting.getLineCount() > 1) {
                        greeting.setGravity(Gravity.LEFT);
                    }
                    return false;
                }
            });

            final BubbleBuilder bubble = BubbleBuilder.create()
                    .anchor(greeting)
                    .gravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL)
                    .animStyle(android.R.style.Animation_Toast)
                    .width(ResourceHelper.getDimenPx(ResourceHelper.getDimenRes("m4399_ope_login_banner_width")))
                    .delay(1000L);
            // The banner is not attached yet: a post on its view would wait until it is.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    bubble.show(3000L);
                }
            }, 1000L);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Opens GameBoxFragment in a translucent OperateActivity, passing the OAuth or switch action
     * as an argument.
     */
    private void startGameBoxOauth(Activity activity, String action) {
        AbsActivity.newBuilder(activity, OperateActivity.class)
                .setFragment(GameBoxFragment.class)
                .putArg("LoginRelayFragment.KEY_ACTION_OAUTH", action)
                .setTheme(ResourceHelper.getStyleRes("m4399.Operate.Theme.Activity.Translucent"))
                .start();
    }

    /**
     * Maps the code to the caller's set. 0, 200 and 100 become 16; 18, 20, 22, 23, 26, 607 and 608
     * pass through; anything else becomes 25, so 404 gives 25. Codes 607 and 608 are always
     * delivered as failures, even when the result succeeded.
     */
    private void notifyResult(Result<UserModel> result) {
        if (loginCallback != null) {
            resultDelivered = true;
            final UserModel user = result.getData();
            final int newCode;
            if (result.getCode() == 0 || result.getCode() == 200
                    || result.getCode() == 100) {
                newCode = 16;
            } else if (result.getCode() == 22
                    || result.getCode() == 18
                    || result.getCode() == 20
                    || result.getCode() == 23
                    || result.getCode() == 26
                    || result.getCode() == 607
                    || result.getCode() == 608) {
                newCode = result.getCode();
            } else {
                newCode = 25;
            }

            boolean success = newCode != 607
                    && newCode != 608 && result.isSuccess();
            // The callback is cleared before it is called, so a flow started from inside it keeps
            // its own new callback.
            final Callback<UserModel> callback = loginCallback;
            loginCallback = null; // clear
            callback.onResult(new Result<>(newCode, success, result.getMessage(), user));
            // Observers get the user, which is an empty UserModel on most failure paths.
            setChanged();
            notifyObservers(user);
        } else {
            Logger.error("WARNING: Login callback is NULL!");
        }
    }
}

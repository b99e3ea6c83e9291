/*
 * Runs the one-key login flow from a single process-wide instance. initSdk stores the app
 * settings, loads the client config and selects a provider. preLogin reloads the current config
 * and tries its providers in order until one passes checkAvailable. login checks its arguments,
 * then hands a LoginAttempt to the config loader. The config loader, service selector and listener
 * are shared by these calls. isInitialized gates preLogin and login, so initSdk must run first.
 * finishLogin reports an outcome without login data, drops the listener and, except for two codes,
 * resets the loader.
 */
package app.login;

import android.annotation.SuppressLint;
import android.app.Activity;

import cn.m4399.operate.ActivityUtils;
import cn.m4399.operate.Callback;
import cn.m4399.operate.Device;
import cn.m4399.operate.QuickAccount;
import cn.m4399.operate.FileDigest;
import cn.m4399.operate.LoginCallback;
import cn.m4399.operate.AuthPageConfig;
import cn.m4399.operate.LoginProvider;
import cn.m4399.operate.Logger;
import cn.m4399.operate.AccountChooser;
import cn.m4399.operate.PreLoginResult;
import cn.m4399.operate.QuickLoginLabels;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.InitOptions;
import cn.m4399.operate.AuthConfig;
import cn.m4399.operate.StatusCallback;
import cn.m4399.operate.ViewInflater;
import cn.m4399.operate.support.network.UserAgentPart;

import java.util.Locale;

import model.Result;
import cn.m4399.operate.Md5Util;

public class LoginSdk {

    /**
     * Upper-cased MD5 string of the creation time in milliseconds; because there is one instance,
     * the id stays fixed for the life of the process.
     */
    private final String sessionId =
            Md5Util.md5OfString(String.valueOf(System.currentTimeMillis())).toUpperCase();
    private final ConfigLoader taskRunner = new ConfigLoader();
    final ServiceSelector serviceSelector = new ServiceSelector();
    private final QuickLoginLabels dataStore = new QuickLoginLabels();
    /**
     * Set by LoginServiceCallback just before a provider starts its login, and cleared again by
     * finishLogin through clearListener.
     */
    LoginCallback listener;
    private AuthConfig config;

    /**
     * Checks run in a fixed order. The listener comes first because later failures report through
     * it, so a null listener can only be logged. The activity comes before the init and options
     * checks, since their messages are resolved through it. Each failure ends the login with its
     * own code: 4, 1, 80103 or 5.
     */
    private boolean checkLoginArgs(Activity activity, LoginCallback listener,
                                   AccountChooser negotiation,
                                   AuthPageConfig options) {
        if (listener == null) {
            Logger.errorFormatted(
                    "OnLoginFinishedListener invalid, error code: %s",
                    2);
            return false;
        }

        if (negotiation == null) {
            finishLogin(listener, 4L,
                    ResourceHelper.getString(
                            ResourceHelper.getResId("m4399_login_error_invalid_negotiation")));
            return false;
        }

        if (!ActivityUtils.isAlive(activity)) {
            finishLogin(listener, 1L,
                    "'activity invalid: null or is finishing");
            return false;
        }

        if (!isInitialized()) {
            finishLogin(listener, 80103L,
                    activity.getString(ResourceHelper.getResId("m4399_login_error_not_init")));
            return false;
        }

        // A nonzero check result is a string resource id, resolved through the activity into the
        // failure message.
        int error = options.getCheckResult();
        if (error != 0) {
            finishLogin(listener, 5L, activity.getString(error));
            return false;
        }

        Logger.debugLong("====== 2.0 Login-Check args: OK ======");
        return true;
    }

    /**
     * The result carries no login data, so it serves error outcomes. A null listener, for example
     * one already cleared by an earlier call, only produces a log line.
     */
    public static void finishLogin(LoginCallback listener, long code, String message) {
        if (listener == null) {
            Logger.debugLongFormatted(
                    "OnLoginFinishedListener invalid, maybe disposed, error code: %s", code);
            return;
        }

        // Notify the caller of the result.
        listener.onLoginResult(code, message, null);

        // The callback can only be used once.
        final LoginSdk sdk = LoginSdk.getInstance();
        sdk.clearListener();

        // Codes 80200 and 80201 keep the config loader state
        final boolean reusePickerView = code == 80200L ||
                code == 80201L;
        // Every other code, success included, resets the config loader once the SDK has its
        // client id (before init there is no config to request).
        if (!reusePickerView && sdk.isInitialized()) {
            sdk.taskRunner.reset();
        }
    }

    /**
     * Forwards the uid of the account the user picked to the provider used by the running login;
     * with no current provider the login ends with code 100002.
     */
    public void onAccountSelected(QuickAccount account) {
        Logger.info("======= Account Negotiation: %s", account);
        if (this.serviceSelector.getCurrentService() == null) {
            finishLogin(listener, 100002L,
                    ResourceHelper.getString(ResourceHelper.getResId("m4399_login_error_object_dead")));
            return;
        }
        this.serviceSelector.getCurrentService().selectAccount(account.getUid());
    }

    /**
     * Build a request carrying the SDK user agent.
     *
     * @return The request
     */
    private UserAgentPart buildHeaderRequest() {
        // The literal has no "-SNAPSHOT" suffix, so version stays "2.8.0".
        String version = "2.8.0".replace("-SNAPSHOT", "");

        // Formatted with Locale.US so the digits stay ASCII. A 1080x1920 screen gives
        // "OneKeyLoginSDK/<version>(<ua>;1080x1920;89)".
        return new UserAgentPart(0, String.format(Locale.US, "OneKeyLoginSDK/%s(%s;%dx%d;%d)",
                version, Device.ua, ResourceHelper.getScreenWidth(),
                ResourceHelper.getScreenHeight(), 89));
    }

    /**
     * Load the current config and try the available login providers.
     *
     * @param callback Invoked with the result.
     */
    public void preLogin(StatusCallback callback) {
        // With no callback there is nowhere to report, so the error is only logged.
        if (callback == null) {
            Logger.errorFormatted("OnResultListener invalid, error code: %s", 2);
            return;
        }

        if (!isInitialized()) {
            callback.onResult(80103L,
                    ResourceHelper.getString(ResourceHelper.getResId("m4399_login_error_not_init")));
            return;
        }

        this.taskRunner.loadCurrentConfig(new Callback<ClientConfig>() {
            @Override
            public void onFinished(Result<ClientConfig> response) {
                if (!response.isSuccess()) {
                    callback.onResult(response.getCode(), response.getMessage());
                    return;
                }

                final ClientConfig config = response.getData();
                // Starts the provider walk from the first entry, because loginWithService advances
                // this index on each retry and an earlier walk may have left it further on.
                config.resetIndex();
                LoginSdk.this.loginWithService(config, callback);
            }
        });
    }

    /**
     * Initialize SDK.
     *
     * @param info     SDK info.
     * @param settings APP info.
     * @param callback Invoked when initialization finished.
     */
    public void initSdk(InitOptions info, AuthConfig settings,
                        StatusCallback callback) {
        // Stored before the config load starts, so from here on isInitialized's config check
        // passes whether or not the load below succeeds.
        config = settings;

        Logger.errorAlways("====== 1.0 Init SDK: %s, %s, %s", getSdkVersion(),
                info.getName(), settings.getAppId());

        this.taskRunner.loadConfig(new Callback<ClientConfig>() {
            @Override
            public void onFinished(Result<ClientConfig> response) {
                Logger.errorAlways("====== 1.1 Init SDK: %s", response);

                if (!response.isSuccess()) {
                    callback.onResult(response.getCode(),
                            response.getMessage());
                    return;
                }

                final ClientConfig config = response.getData();
                // The selection's code and message go straight to the caller. On success the
                // selector keeps the chosen provider for later login and preLogin calls.
                LoginSdk.this.serviceSelector
                        .selectService(config, new ServiceSelector.SelectionCallback() {
                            @Override
                            public void onSelected(long code, String message, LoginProvider service) {
                                callback.onResult(code, message);
                            }
                        });
            }
        });
    }

    /**
     * Start login.
     *
     * @param activity    The activity used to login.
     * @param listener    A listener which can get login result.
     * @param negotiation A negotiator which can select a account to login.
     * @param options     All options used to login.
     */
    public void login(Activity activity, LoginCallback listener, final AccountChooser negotiation, AuthPageConfig options) {
        if (!checkLoginArgs(activity, listener, negotiation, options)) {
            return;
        }

        // The loader calls LoginAttempt.onFinished, which moves on to provider selection and then
        // to the provider's login.
        this.taskRunner.loadCurrentConfig(new LoginAttempt(this, listener, activity, options, negotiation));
    }

    public static LoginSdk getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Get sdk version.
     */
    public static String getSdkVersion() {
        return "2.8.0+89";
    }

    /**
     * Returns the cached provider's pre-login result, or a fixed result with code 80103 when no
     * provider is cached. ServiceSelector reads its isSupported flag while resolving a provider.
     */
    public PreLoginResult getSession() {
        return this.serviceSelector.getCurrentService() != null ? this.serviceSelector
                .getCurrentService().getPreLoginResult() :
                new PreLoginResult(80103L,
                        "UN", 3, "");
    }

    /**
     * Private, so the only instance is the one InstanceHolder creates.
     */
    private LoginSdk() {
    }

    /**
     * Tries the config's providers in order. A provider that is selected with code 0 and then
     * passes checkAvailable reports success to the caller. Any other outcome goes to retry, which
     * advances the config index and calls this method again. The caller hears either the first
     * success or the failure of the last provider tried.
     */
    private void loginWithService(final ClientConfig config, StatusCallback callback) {
        this.serviceSelector.selectService(config, new ServiceSelector.SelectionCallback() {

            // Example with three providers: failures at the first two advance the index twice. A
            // failure at the third finds no next provider and reports that third failure's code.
            private void retry(long code, String message) {
                if (config.hasNextProvider()) {
                    Logger.debugLong("/=/=/=/======== WARING: retry more p3rd....");

                    config.nextIndex();
                    loginWithService(config, callback);
                    return;
                }

                callback.onResult(code, message);
            }

            @Override
            public void onSelected(long code, String message, LoginProvider service) {
                Logger.info("====== 2.0 Login-%s canSupport? %s, %s",
                        service == null ? "None" : service.getName(), code, message);

                // A provider is used only when selection returned code 0 together with a non-null
                // service; its availability check then decides between finishing and retrying.
                if (code == 0 && service != null) {
                    Logger.debugLongFormatted("////// %s available", service.getName());

                    service.checkAvailable(new StatusCallback() {
                        @Override
                        public void onResult(long code, String message) {
                            if (code == 0L) {
                                callback.onResult(code, message);
                                return;
                            }

                            retry(code, message);
                        }
                    });
                    return;
                }

                Logger.debugLongFormatted("////// cannot support service, has next p3rd? %s",
                        config.hasNextProvider());

                retry(code, message);
            }
        });
    }

    /**
     * Build a request carrying the SDK user agent.
     *
     * @return The request
     */
    public UserAgentPart getHeaderRequest() {
        return buildHeaderRequest();
    }

    /**
     * Needs initSdk to have run, since config is null until then.
     */
    public String getClientId() {
        return config.getAppId();
    }

    public String getClientSecret() {
        return config.getAppSecret();
    }

    /**
     * Synchronized; finishLogin calls it to make the listener single-use.
     */
    public synchronized void clearListener() {
        listener = null;
    }

    public QuickLoginLabels getDataStore() {
        return dataStore;
    }

    /**
     * The data store under the name the Telecom page's hook uses: it notes the auth page now shown.
     */
    public QuickLoginLabels getPageStyler() {
        return dataStore;
    }

    /**
     * True only once initSdk has stored settings and ViewInflater has a context.
     */
    public boolean isInitialized() {
        return config != null && ViewInflater.getContext() != null;
    }

    public LoginProvider getCurrentService() {
        return serviceSelector.getCurrentService();
    }

    public LoginCallback getListener() {
        return listener;
    }

    public String getSessionId() {
        return sessionId;
    }

    /**
     * Holder idiom: the JVM creates the instance when getInstance first loads this class, and
     * class initialization is thread-safe.
     */
    private static final class InstanceHolder {
        @SuppressLint("StaticFieldLeak")
        private final static LoginSdk instance = new LoginSdk();
    }
}

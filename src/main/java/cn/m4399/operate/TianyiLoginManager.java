/*
 * Login provider built on the CtAuth SDK. initialize checks three config values, inits the SDK and
 * starts pre-login through PreLoginManager. login waits for pre-login, opens the SDK auth page
 * (styled by a lifecycle hook), and on success exchanges the auth result with the server through
 * LoginExchanger. token and authResult are shared by startAuthActivity, selectAccount and
 * buildParams.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;

import cn.com.chinatelecom.account.sdk.AuthViewConfig;
import cn.com.chinatelecom.account.sdk.CtAuth;
import cn.com.chinatelecom.account.sdk.ResultListener;
import app.login.ClientConfig;
import app.login.ConfigUrls;
import app.login.LoginExchanger;
import app.login.LoginSdk;
import app.login.Operator;

import java.util.HashMap;
import java.util.Map;

import model.Result;

public class TianyiLoginManager implements LoginProvider {
    /**
     * Also passed to LoginExchanger and returned by getName.
     */
    private final String appKey;
    /**
     * Holds the pre-login state; it is reset after every auth page result.
     */
    private final PreLoginManager dispatcher;
    private final LoginExchanger apiClient;

    private boolean initialized;
    /**
     * Set from config.getCtApi() after pre-login succeeds in login; passed to both exchange calls.
     */
    private String token;
    private String appId;
    /**
     * Set only by a successful auth result. buildParams reads it, so selectAccount needs one
     * first.
     */
    private LoginResult authResult;
    /**
     * At most one hook is registered at a time; it stays registered after the auth page closes.
     */
    private ActivityLifecycleAdapter authPageHook;

    public TianyiLoginManager(String appKey) {
        this.appKey = appKey;
        this.dispatcher = new PreLoginManager();
        this.apiClient = new LoginExchanger("tianyi", "4.0.0", appKey);
    }

    @Override
    public void initialize(final ClientConfig config, StatusCallback callback) {
        // If any of the three values is empty, it reports code 180 with the config-missing text
        // and initializes nothing.
        if (TextUtils.isEmpty(config.getCtKey())
                || TextUtils.isEmpty(config.getCtSecret())
                || TextUtils.isEmpty(config.getCtApi())) {
            callback.onResult(180L, ResourceHelper.getString(ResourceHelper.string("m4399_login_error_config_miss")));
            return;
        }

        appId = config.getCtKey();
        initSdk(config);
        dispatcher.preLoginWithAppId(appId, callback);

        // The exchanger's token is the CT key, separate from the token field.
        apiClient.setToken(appId);
    }

    private void initSdk(ClientConfig config) {
        CtAuth.getInstance()
                .init(ViewInflater.getContext(),
                      appId,
                      config.getCtSecret(),
                      ViewInflater.getSettings().debug);
        initialized = true;
        Logger.info("====== 1.2 Init 3rd service: %s ======", getName() + ", " + isInitialized());
    }

    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public PreLoginResult getPreLoginResult() {
        return dispatcher.getPreLoginResult();
    }

    @Override
    public void checkAvailable(final StatusCallback callback) {
        // Before any SDK init, it reports 80103 without touching pre-login.
        if (isInitialized()) {
            dispatcher.ensurePreLogin(new Callback<CtPreLoginStatus>() {
                @Override
                public void onResponse(Result<CtPreLoginStatus> state) {
                    callback.onResult(state.code(), state.message());
                }
            });
        } else {
            callback.onResult(80103L,
                              ResourceHelper.getString(ResourceHelper.string("m4399_login_error_not_init")));
        }
    }

    @Override
    public void login(final Activity activity,
                      final ClientConfig config, final AuthPageConfig pageConfig,
                      final LoginCallback listener, final AccountChooser authCallback) {
        // Inits the SDK lazily when initialize did not run or stopped early; these config values
        // are not validated here.
        if (!initialized) {
            appId = config.getCtKey();
            initSdk(config);
            Logger.info("====== 3.1 CtUnion: 3rd service OK: %s", initialized);
        }

        dispatcher.ensurePreLogin(new Callback<CtPreLoginStatus>() {
            @Override
            public void onResponse(Result<CtPreLoginStatus> state) {
                if (state.success()) {
                    token = config.getCtApi();
                    startAuthActivity(activity, pageConfig, authCallback);
                } else {
                    LoginSdk.finishLogin(listener, state.code(), state.message());
                }
            }
        });
    }

    private void startAuthActivity(Activity activity,
                                   final AuthPageConfig pageConfig,
                                   final AccountChooser callback) {
        final LoginCallback listener = LoginSdk.getInstance().getListener();
        final AuthConfigProvider provider = new AuthConfigProvider(activity.getLayoutInflater());

        Logger.debug("====== 3.2 CtUnion use 3rd service...");
        Operator.logLoginInfo(ResourceHelper.string("m4399_login_3rd_ct"));
        // Registered before the page opens so the hook is in place when the auth page first
        // resumes.
        registerAuthPageHook(activity, pageConfig);
        AuthViewConfig viewConfig = provider.buildViewConfig(pageConfig);

        CtAuth.getInstance().openAuthActivity(activity, provider.buildPageConfig(pageConfig),
                                              viewConfig, new ResultListener() {
                    @Override
                    public void onResult(String data) {
                        final LoginResult result = LoginResult.parse(data);
                        Logger.info("====== 3.3 CtUnion callback: %s", result.isSuccess());
                        Logger.debugLongFormatted("****** 3.3 CtUnion callback: %s", data);

                        if (result.isSuccess()) {
                            CtAuth.getInstance().finishAuthActivity();
                            authResult = result;
                            // The extra params go into a new HashMap, so buildParams writes there.
                            // An empty mobile marks the single-account exchange.
                            apiClient.exchangeLogin(token, buildParams("", new HashMap<>(pageConfig.getExtraParams())), listener, callback);
                        } else {
                            // Codes 80200 and 80201 always close the page and are not reported.
                            // Any other code closes it only when finishOnFailure is set and
                            // provider.hasOtherLoginWay is false, and is reported to analytics.
                            // Every failure reaches the listener.
                            int resultCode = result.getCode();
                            boolean isSwitchAccount = resultCode == 80200
                                    || resultCode == 80201;
                            if (isSwitchAccount || pageConfig.finishOnFailure() && !provider.hasOtherLoginWay) {
                                CtAuth.getInstance().finishAuthActivity();
                            }
                            if (!isSwitchAccount) {
                                reportLoginFailure(resultCode, result);
                            }
                            LoginSdk.finishLogin(listener, resultCode, result.getMessage());
                        }
                        // Runs after both success and failure, so each auth result clears the
                        // pre-login state.
                        dispatcher.resetStatus();
                    }
                });
    }

    @Override
    public void selectAccount(String mobile) {
        apiClient.exchangeMultiLogin(token, buildParams(mobile, new HashMap<String, String>()), LoginSdk.getInstance().getListener());
    }

    /**
     * Writes into the given map and returns it. The signature covers accessToken, authCode,
     * clientId, packageName, service and mobile in that order; reordering changes the sign.
     */
    private Map<String, String> buildParams(String mobile, Map<String, String> params) {
        params.put("accessCode", authResult.accessToken);
        params.put("authCode", authResult.authCode);

        String clientId = LoginSdk.getInstance().getClientId();
        params.put("clientId", clientId);
        String packageName = SdkInfo.getPackageName();
        params.put("packageName", packageName);
        String service = Operator.getCurrentProviderName();
        params.put("service", service);
        params.put("username", mobile);

        params.put("sign", ConfigUrls.sign(new String[]{authResult.accessToken,
                                                        authResult.authCode,
                                                        clientId,
                                                        packageName,
                                                        service,
                                                        mobile}));
        return params;
    }

    /**
     * Removes the previous hook first so repeated logins do not stack hooks. The new hook acts
     * only on the SDK auth activity, matched by class name.
     */
    private void registerAuthPageHook(final Activity activity, final AuthPageConfig pageConfig) {
        if (authPageHook != null) {
            activity.getApplication().unregisterActivityLifecycleCallbacks(authPageHook);
        }
        authPageHook = new ActivityLifecycleAdapter() {
            @Override
            public void onActivityResumed(@NonNull final Activity act) {
                // when activity is auth page, then hook it.
                if (!act.getClass().getName().equals("cn.com.chinatelecom.account.sdk.ui.AuthActivity")) {
                    return;
                }

                ActivityStyler.apply(act, pageConfig.getStyle());
                LoginSdk.getInstance().getPageStyler().style(act);

                // The checkbox is found by resource name; if the page lacks it, the privacy state
                // is left unset.
                CompoundButton button = (CheckBox) act.findViewById(ResourceHelper.id("ct_auth_privacy_checkbox"));
                if (button != null) {
                    // apply the configured state to the privacy checkbox
                    button.setChecked(pageConfig.isPrivacyChecked());
                }
            }
        };
        activity.getApplication().registerActivityLifecycleCallbacks(authPageHook);
    }

    @Override
    public String getName() {
        return appKey;
    }

    /**
     * Sends one analytics event with the failure code, the parsed result, the SDK name and
     * version, the SIM operator and appId.
     */
    private void reportLoginFailure(int error, LoginResult result) {
        Analytics.report(new StatsEvent()
                .setAction("3rd_login")
                .setResult(new Result<>(error, false, "3rd login failure", result))
                .setSdk("tianyi", "4.0.0", Operator.getSimOperator(),
                   appId)
                .build());
    }
}

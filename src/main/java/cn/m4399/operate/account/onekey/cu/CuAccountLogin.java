/*
 * Runs a one-click login through a third-party operator SDK, acting as a LoginProvider. initialize
 * checks the config, starts the SDK through initSdk and has CuPreLoginHelper run a first
 * pre-login. login reuses or refreshes that pre-login and, on success, opens CuLoginActivity with
 * the masked phone number and the access code. The page reports back through the CuLoginCallback
 * stored in loginCallback, which posts a LoginResultRunnable. That runnable writes accessToken and
 * calls loginFlow with the parameters built by addSignedParams. uiConfig and loginCallback must be
 * set by startLoginActivity before the page starts, because the page reads them back through the
 * getters.
 */
package cn.m4399.operate.account.onekey.cu;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import app.login.ClientConfig;
import app.login.ConfigUrls;
import app.login.LoginExchanger;
import app.login.LoginSdk;
import app.login.Operator;

import cn.m4399.operate.Callback;
import cn.m4399.operate.LoginCallback;
import cn.m4399.operate.AccountChooser;
import cn.m4399.operate.LoginProvider;
import cn.m4399.operate.Logger;
import cn.m4399.operate.PreLoginResult;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.SdkInfo;
import cn.m4399.operate.StatusCallback;
import cn.m4399.operate.AuthPageConfig;
import cn.m4399.operate.ViewInflater;

import model.Result;

import com.sdk.base.module.manager.SDKManager;

import java.util.HashMap;
import java.util.Map;

public class CuAccountLogin implements LoginProvider {
    /**
     * Set to true only by initSdk; nothing shown here sets it back to false.
     */
    private boolean initialized;
    private final String serviceName;
    /**
     * Package-private so that LoginResultRunnable can reset the pre-login after each page result.
     */
    final CuPreLoginHelper preLoginHelper;
    final LoginExchanger loginFlow;

    /**
     * Written in startLoginActivity and read by CuLoginActivity and CuPrivacyContentActivity
     * through getUiConfig; it is never null once a page has been started.
     */
    AuthPageConfig uiConfig;
    /**
     * Holds the CuLoginCallback for the page currently open; LoginResultRunnable sets it back to
     * null after handling a result.
     */
    Callback<String> loginCallback;

    /**
     * The access code returned by the login page, stored by LoginResultRunnable just before
     * addSignedParams reads it.
     */
    String accessToken;
    /**
     * Filled only when a pre-login in login succeeds, so selectAccount and the login exchange post
     * to the URL captured by the most recent successful login.
     */
    String apiUrl;
    boolean needConfirm;

    public CuAccountLogin(String serviceName) {
        this.serviceName = serviceName;

        preLoginHelper = new CuPreLoginHelper();
        loginFlow = new LoginExchanger("unicom", "2.8.0", "unicom");
    }

    /**
     * Writes the signing fields into the given map and returns that same map, overwriting any
     * entries with these keys. It reads the accessToken field, so the token must be stored first.
     * u becomes the user name: selectAccount passes the verification code, and LoginResultRunnable
     * passes an empty string.
     */
    final Map<String, String> addSignedParams(String u, Map<String, String> params) {
        params.put("accessToken", accessToken);

        String clientId = LoginSdk.getInstance().getClientId();
        params.put("clientId", clientId);

        String packageName = SdkInfo.getPackageName();
        params.put("packageName", packageName);

        String service = Operator.getCurrentProviderName();
        params.put("service", service);

        params.put("username", u);

        // Sign over the access token, client, package, service and user name.
        String sign = ConfigUrls.sign(accessToken, clientId, packageName, service, u);
        params.put("sign", sign);

        return params;
    }

    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public PreLoginResult getPreLoginResult() {
        return preLoginHelper.getPreLoginResult();
    }

    @Override
    public void initialize(final ClientConfig cfg, final StatusCallback callback) {
        // The secret doubles as the app id. If it or the public key is empty, the callback gets
        // code 180 with the config-missing text, and neither the SDK nor the pre-login is started.
        String appId = cfg.getCuSecret();
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(cfg.getCuPublicKey())) {
            // Bad config...
            callback.onResult(180L, ResourceHelper.getText(ResourceHelper.getStringId("m4399_login_error_config_miss")));
            return;
        }

        // initSdk runs before preLoginHelper.setup, so the SDK is set up by the time the first
        // pre-login starts.
        initSdk(cfg);

        needConfirm = cfg.isNewerCheck(serviceName);
        // setup stores the app id and the phone-check flag, then reports the first pre-login's
        // code and message through the callback. The same app id is then given to loginFlow as its
        // token.
        preLoginHelper.setup(appId, needConfirm, callback);
        loginFlow.setToken(appId);
    }

    @Override
    public void checkAvailable(final StatusCallback callback) {
        // Before any initSdk call, the caller gets a not-initialised error and no pre-login is
        // tried.
        if (!isInitialized()) {
            callback.onResult(80103L, ResourceHelper.getText(ResourceHelper.getStringId("m4399_login_error_not_init")));
            return;
        }

        // Query the pre-login cache at first.
        preLoginHelper.fetchPreLogin(new Callback<CuPreLoginStatus>() {
            @Override
            public void onResult(Result<CuPreLoginStatus> rsp) {
                callback.onResult(rsp.getCode(), rsp.getMsg());
            }
        });
    }

    @Override
    public void login(final Activity activity,
                      ClientConfig cfg,
                      AuthPageConfig uiConfig,
                      final LoginCallback loginCallback,
                      final AccountChooser listener) {
        // Lets login work even when initialize never reached initSdk. The SDK is started here with
        // the cfg passed in, but this path does not set up the pre-login helper.
        if (!initialized) {
            initSdk(cfg);
            Logger.info("====== 3.1 Login-Cu: 3rd service OK: %s", initialized);
        }

        preLoginHelper.fetchPreLogin(new Callback<CuPreLoginStatus>() {
            @Override
            public void onResult(Result<CuPreLoginStatus> rsp) {
                // On success, apiUrl is captured before the page opens, so the later exchange has
                // a target. On failure, the pre-login code and message end the login and no page
                // is shown.
                if (rsp.isSuccess()) {
                    apiUrl = ClientConfig.getUnicomPassportUrl();
                    startLoginActivity(activity, uiConfig, listener);
                } else {
                    // Pre-login failed: finish the login with its error.
                    LoginSdk.finishLogin(loginCallback, rsp.getCode(), rsp.getMsg());
                }
            }
        });
    }

    /**
     * Marks the provider initialised right after the init call, without checking how the init
     * went.
     */
    private void initSdk(ClientConfig cfg) {
        // Disable the SDK's cached phone number.
        SDKManager.setUseCache(false);
        SDKManager.init(ViewInflater.getContext(), cfg.getCuSecret(), cfg.getCuPublicKey());
        initialized = true;

        Logger.info("====== 1.2 Init 3rd service: %s, %s ", getName(), isInitialized());
    }

    /**
     * Starts the login page.
     *
     * @param activity Used for starting new activity.
     * @param uiConfig The page config, a default one is used when null.
     * @param listener Report state of login flow.
     */
    private void startLoginActivity(final Activity activity, AuthPageConfig uiConfig, AccountChooser listener) {
        // Defaulting here, not just using the parameter, means the getters and the animation below
        // never see a null config.
        this.uiConfig = uiConfig != null ? uiConfig : new AuthPageConfig();
        // The result callback wraps the SDK-wide listener from LoginSdk, together with the page's
        // opening activity and the AccountChooser.
        final LoginCallback cb = LoginSdk.getInstance().getListener();
        this.loginCallback = new CuLoginCallback(this, activity, cb, listener);

        Logger.debug("====== 3.2 Login-Cu start activity...");

        Operator.logLoginInfo(ResourceHelper.getStringId("m4399_login_3rd_uc"));

        // Start the login view.
        Intent intent = new Intent(activity, CuLoginActivity.class);
        // The extra keys must match those read in CuLoginActivity.initData. With no pre-login
        // status, both values are empty strings.
        intent.putExtra("UcLoginActivity.KEY_DESENSITISED_PHONE_NO", preLoginHelper.getFakeMobile());
        intent.putExtra("UcLoginActivity.KEY_DESENSITISED_ACCESS_CODE", preLoginHelper.getAccessCode());
        activity.startActivity(intent);
        // Uses the field, not the parameter, so a null uiConfig still gets the default animations.
        activity.overridePendingTransition(this.uiConfig.getEnterAnim(), this.uiConfig.getExitAnim());
    }

    @Override
    public void selectAccount(String vCode) {
        // Signs the request with the verification code as the user name and with the accessToken
        // from the last login page. It posts to the apiUrl of the last successful pre-login.
        loginFlow.exchangeMultiLogin(apiUrl, addSignedParams(vCode, new HashMap<>()),
                LoginSdk.getInstance().getListener());
    }

    @Override
    public String getName() {
        return serviceName;
    }

    /**
     * Read by CuLoginActivity in initData; null once a result has been handled by
     * LoginResultRunnable.
     */
    Callback<String> getLoginCallback() {
        return loginCallback;
    }

    AuthPageConfig getUiConfig() {
        return uiConfig;
    }
}

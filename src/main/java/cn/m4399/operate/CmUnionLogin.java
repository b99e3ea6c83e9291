/*
 * Runs an operator quick login in three stages. initialize checks the client config and sets up
 * the helper, flow and exchanger. login re-runs pre-login through the AuthFlow and, on success,
 * opens the operator's authorization page, whose result is exchanged with the backend for a
 * session. State carries across these calls: sdkHelper is created in initialize, authCode is set
 * before the page opens, and token holds the authorization that putSignedParams reads, so
 * initialize must run before login, and a successful authorization must come before selectAccount.
 * A lifecycle hook injects custom views into the operator's auth activity while it is shown.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import app.login.ClientConfig;
import app.login.ConfigUrls;
import app.login.LoginExchanger;
import app.login.LoginSdk;
import app.login.Operator;
import model.Result;

/**
 * China Mobile quick login provider.
 *
 * <p>It has three steps: auth init, open login page for authorization, exchange for token.</p>
 */
public class CmUnionLogin implements LoginProvider {
    /**
     * Exchanger built with the provider key; initialize sets its token to the configured CM key,
     * and it runs both the single-account and the multi-account exchange.
     */
    private final LoginExchanger cmccSession;
    private final String appKey;
    private final AuthFlow authFlow;
    /**
     * Set from config.getCmApi() once pre-login succeeds and passed as the first argument of every
     * exchange; null before that.
     */
    private String authCode;
    /**
     * Last successful authorization result; putSignedParams dereferences it, so any exchange
     * before a successful loginAuth callback throws NullPointerException.
     */
    private CmAuthResult token;
    /**
     * Null until initialize gets past the config check; startLogin uses it without a null check.
     */
    private CmLoginHelper sdkHelper;

    public CmUnionLogin(String key) {
        appKey = key;
        authFlow = new AuthFlow();
        cmccSession = new LoginExchanger("cmcc", "5.9.3", key);
    }

    @Override
    public PreLoginResult getPreLoginResult() {
        // The state comes from the AuthFlow; nothing here caches it.
        return authFlow.getState();
    }

    @Override
    public void initialize(final ClientConfig config, final StatusCallback callback) {
        // All three CM values must be non-empty; if any is missing the callback gets code 180 with
        // the localized config-missing message, and no helper, flow or exchanger token is set up.
        if (TextUtils.isEmpty(config.getCmKey())
                || TextUtils.isEmpty(config.getCmSecret())
                || TextUtils.isEmpty(config.getCmApi())) {
            callback.onResult(180L,
                    ResourceHelper.getString(ResourceHelper.getStringId("m4399_login_error_config_miss")));
            return;
        }

        Logger.debugLongFormatted(
                "****** 0 CmUnion version: %s", "quick_login_android_5.9.3");

        // The helper is created first, then the flow is initialized with the caller's callback,
        // then the exchanger gets the key.
        sdkHelper = createLoginHelper();
        authFlow.init(config, callback);
        cmccSession.setToken(config.getCmKey());
    }

    @Override
    public void login(
            final Activity activity,
            final ClientConfig config,
            final AuthPageConfig extras,
            final LoginCallback loginCallback,
            final AccountChooser parser) {

        // Every login re-runs pre-login; a failure goes straight to loginCallback and no page
        // opens, while the success path later reports through the listener registered on LoginSdk
        // rather than loginCallback.
        authFlow.preLogin(
                new Callback<PreLoginStatus>() {
                    @Override
                    public void onFinished(Result<PreLoginStatus> response) {
                        if (response.isSuccess()) {
                            authCode = config.getCmApi();
                            startLogin(
                                    activity, config.getCmKey(), config.getCmSecret(), extras,
                                    parser);
                        } else {
                            LoginSdk.finishLogin(
                                    loginCallback, response.getCode(), response.getMessage());
                        }
                    }
                });
    }

    @Override
    public String getName() {
        // The provider name is the key given to the constructor.
        return appKey;
    }

    @Override
    public void checkAvailable(final StatusCallback callback) {
        // Availability is the pre-login outcome, passed on as code and message only.
        authFlow.preLogin(
                new Callback<PreLoginStatus>() {
                    @Override
                    public void onFinished(Result<PreLoginStatus> response) {
                        callback.onResult(response.getCode(), response.getMessage());
                    }
                });
    }

    @Override
    public void selectAccount(String username) {
        // Multi-account exchange after the user picks a name: the signed params carry that
        // username with the stored token, so it needs a prior successful authorization.
        cmccSession.exchangeMultiLogin(
                authCode, putSignedParams(username, new HashMap<>()),
                LoginSdk.getInstance().getListener());
    }

    private void startLogin(
            final Activity activity,
            final String key,
            final String secret,
            final AuthPageConfig extras,
            final AccountChooser parser) {

        // Page-start errors, auth failures and the exchange all report to this one listener.
        final LoginCallback listener = LoginSdk.getInstance().getListener();

        sdkHelper.setPageInListener(
                new AuthPageListener() {
                    @Override
                    public void onPageIn(String code, JSONObject data) {
                        Logger.info(
                                "====== 3.3 CmUnion activity start result: %s(%s)",
                                code, "200087");

                        // Only 200087 lets the flow continue; any other code ends the login with
                        // the code parsed as an int and the JSON data as text, and a non-numeric
                        // code makes parseInt throw.
                        if (!code.equals("200087")) {
                            LoginSdk.finishLogin(listener, Integer.parseInt(code), String.valueOf(data));
                        }
                    }
                });

        Logger.debug("====== 3.2 CmUnion use 3rd service...");
        Operator.logLoginInfo(ResourceHelper.getStringId("m4399_login_3rd_cm"));

        // The hook is registered before loginAuth launches the operator's activity, so the
        // lifecycle callbacks see that activity being created.
        registerLoginActivityHook(activity, extras);
        sdkHelper.loginAuth(
                key,
                secret,
                new ResultCallback() {
                    @Override
                    public void onResult(int code, JSONObject data) {
                        CmAuthResult result = CmAuthResult.parse(data);

                        Logger.info("====== 3.3 CmUnion callback: %s", result.isSuccess());
                        Logger.debugLongFormatted("****** 3.3 CmUnion callback: %s, %s", code, data);

                        // On success the token is stored before putSignedParams reads it, the auth
                        // page is closed, and the extras' params plus the signed fields are sent
                        // to exchangeLogin.
                        if (result.isSuccess()) {
                            token = result;

                            sdkHelper.quitAuthActivity();

                            // The sign is built from the access token, clientId, packageName,
                            // service and username.
                            Map<String, String> params =
                                    putSignedParams(
                                            "", new HashMap<>(extras.getParams()));

                            cmccSession.exchangeLogin(authCode, params, listener, parser);
                        } else {
                            final int errCode = result.code;
                            // Codes 80200 and 80201 always close the auth page and are not
                            // reported; other codes close it only when needsDismiss is true and
                            // are reported to analytics. Every failure still finishes the login
                            // with the result's code and message.
                            boolean doNothing = errCode == 80200
                                    || errCode == 80201;
                            if (doNothing || result.needsDismiss()) {
                                sdkHelper.quitAuthActivity();
                            }

                            if (!doNothing) {
                                reportFailure(errCode, result, key);
                            }

                            LoginSdk.finishLogin(
                                    listener, result.code, result.message);
                        }

                        // Runs after both branches, so the flow is reset whatever the outcome.
                        authFlow.reset();
                    }
                },
                110);
    }

    /**
     * Writes into the given map and returns that same map, overwriting any existing entries with
     * these keys; the single-account exchange passes an empty username, which is signed as it is.
     */
    private Map<String, String> putSignedParams(String username, Map<String, String> params) {
        // Signed params for the login exchange.
        params.put("accessToken", token.accessToken);

        final String clientId = LoginSdk.getInstance().getClientId();
        params.put("clientId", clientId);
        final String packageName = SdkInfo.getPackageName();
        params.put("packageName", packageName);
        final String service = Operator.getCurrentProviderName();
        params.put("service", service);

        params.put("username", username);

        params.put("sign", ConfigUrls.sign(token.accessToken, clientId,
                packageName, service, username));
        return params;
    }

    private void reportFailure(int code, CmAuthResult result, String key) {
        // Failure event carrying the code, the parsed result, the SIM operator and the provider
        // key.
        Analytics.report(
                new StatsEvent()
                        .setAction("3rd_login")
                        .setResult(
                                new Result<>(
                                        code, false, "cm union login failure", result))
                        .setSdk("cmcc", "4.0.0", Operator.getSimOperator(), key)
                        .build());
    }

    /**
     * Hook activity started by operator to embed our ui views.
     *
     * @param activity Instance of activity
     */
    private void registerLoginActivityHook(final Activity activity, final AuthPageConfig extras) {
        // Registered on the Application, so it sees every activity; it removes itself on the first
        // onActivityDestroyed it receives, whichever activity that is.
        activity.getApplication()
                .registerActivityLifecycleCallbacks(
                        new ActivityLifecycleAdapter() {
                            @Override
                            public void onActivityPreCreated(
                                    @NonNull Activity target, @Nullable Bundle savedInstanceState) {
                                Logger.debugLong("---- onActivityPreCreated  ----");

                                // onActivityPreCreated is only delivered on Android 10 and later,
                                // so onActivityCreated repeats the attach for earlier versions.
                                attachAuthViews(target);

                            }

                            @Override
                            public void onActivityCreated(
                                    @NonNull Activity target, Bundle savedInstanceState) {
                                Logger.debugLong("++++ onActivityCreated  ++++");

                                attachAuthViews(target);

                            }

                            @Override
                            public void onActivityResumed(@NonNull Activity target) {
                                if (isAuthActivity(target)) {
                                    attachAuthViews(target);
                                    // On resume the auth activity also gets fresh views and is
                                    // registered with the data store.
                                    LoginSdk.getInstance().getDataStore().register(target);
                                }
                            }

                            private void attachAuthViews(Activity target) {
                                if (isAuthActivity(target)) {
                                    // Build the extra views and hand them to the operator SDK.
                                    final AuthUiBuilder builder = new AuthUiBuilder();
                                    builder.buildAuthPage(extras);
                                    LoginUiConfig.Builder view = builder.applyExtendView(target, extras);

                                    sdkHelper.setAuthThemeConfig(view.build());
                                }
                            }

                            // Matches the operator's auth activity by its exact class name.
                            private boolean isAuthActivity(Activity target) {
                                return target.getClass()
                                        .getName()
                                        .equals("com.cmic.gen.sdk.view.GenLoginAuthActivity");
                            }

                            @Override
                            public void onActivityDestroyed(@NonNull Activity target) {
                                target.getApplication().unregisterActivityLifecycleCallbacks(this);
                            }
                        });
    }

    public static CmLoginHelper createLoginHelper() {
        // Returns the helper instance for the inflater's shared context.
        return CmLoginHelper.getInstance(ViewInflater.getContext());
    }
}

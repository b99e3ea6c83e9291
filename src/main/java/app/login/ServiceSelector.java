/*
 * Picks and caches the login provider for the device's mobile operator. selectService detects the
 * operator, asks the client config which provider type to use, then creates and initializes that
 * provider. It reports through SelectionCallback with either code 0 and the provider, or an error
 * code and null. currentService holds the choice, which LoginSdk reads to start logins and forward
 * account picks. A provider whose name matches the cached one is reused without initializing it
 * again. Selection failures also go to Analytics as select_p3rd events; for an unmatched operator
 * this happens only when the mobile network is up and the SIM operator is known.
 */
package app.login;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import cn.m4399.operate.Analytics;
import cn.m4399.operate.LoginProvider;
import cn.m4399.operate.Logger;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.StatsEvent;
import cn.m4399.operate.StatusCallback;
import cn.m4399.operate.ViewInflater;

import model.Result;

/**
 * Login service selector
 */
class ServiceSelector {

    interface SelectionCallback {
        void onSelected(long code, String message, LoginProvider provider);
    }

    private LoginProvider currentService;

    private void reportSelection(Result<?> result) {
        Analytics.report(new StatsEvent().setAction("select_p3rd")
                .setResult(result).build());
    }

    /**
     * Only the mobile network counts, so a device on Wi-Fi alone returns false; it needs
     * ViewInflater's context, which is set after init.
     */
    private boolean isNetworkAvailable() {
        Context context = ViewInflater.getContext();
        ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = conn.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return info != null && info.isConnected();
    }

    void selectService(ClientConfig clientConfig,
                       SelectionCallback callback) {

        // Which operator?
        final Operator operator = Operator.detect();

        Logger.debugLongFormatted("****** x.0 Init LoginImpl, %s ----> %s",
                currentService == null ? Operator.Other : currentService.getName(),
                operator.name());

        if (operator == Operator.Other) {
            // Native login is not available in the other case
            currentService = null;
            String error = ResourceHelper.getString(ResourceHelper.getResId("m4399_login_error_over_limit"));
            // The caller hears the failure before the report decision, so it is told whether or
            // not the report is sent.
            callback.onSelected(-10008L, error, null);
            if (!isNetworkAvailable() ||
                    TextUtils.isEmpty(Operator.getSimOperator())) {
                // Report only when the mobile network is connected and the SIM operator is known
                return;
            }
            reportSelection(new Result<>(-10008, false, error));
            return;
        }

        // Which one is available?
        final String service = clientConfig.resolveProvider(LoginSdk.getInstance()
                .getSession().isSupported(), operator.name().toLowerCase());

        // The type was resolved from the session's support flag, which comes from the previously
        // cached provider or from getSession's fixed result, and from the lower-cased operator
        // name.
        Logger.debugLongFormatted("****** use service type: %s, %s", operator.name(),
                service);

        // A null here means the operator has no API for the resolved type; this is handled like an
        // unknown operator, except that the report is sent without the network check.
        final LoginProvider provided = operator.createApi(service);
        if (provided == null) {
            // There is no api for operator.
            final String message = ResourceHelper.getString(ResourceHelper.getResId("m4399_login_error_over_limit"));
            callback.onSelected(-10008L, message, null);
            reportSelection(new Result<>(-10008, false,
                    message));
            return;
        }

        // Reuse the current provider if it is the same one
        if (currentService != null && currentService.getName().equals(provided.getName())) {
            Logger.debugLong("****** x.1 Use current LoginImpl ");
            callback.onSelected(0L, "OK", currentService);
            return;
        }

        // Replaced before initialization completes and cleared again if initialization fails.
        // A later selection with the same name takes the reuse branch above.
        currentService = provided;
        provided.initialize(clientConfig, new StatusCallback() {
            @Override
            public void onResult(long code, String message) {
                Logger.debugLongFormatted("****** x.1 Init LoginImpl: %s, %s", code,
                        message);
                Logger.info("====== x.1 Init LoginImpl: %s, %s", code, message);

                if (code != 0) {
                    // The cache is cleared only if no newer selection replaced it while this
                    // initialization was pending, so a later provider is not wiped out.
                    if (currentService == provided) {
                        currentService = null;
                    }
                    callback.onSelected(code, message, null);
                    return;
                }

                callback.onSelected(code, message, provided);
            }
        });
    }

    LoginProvider getCurrentService() {
        return currentService;
    }
}

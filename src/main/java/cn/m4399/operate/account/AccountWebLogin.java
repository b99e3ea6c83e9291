/*
 * Sends OAuth login requests to the platform's oauth endpoint and checks login URLs for
 * reachability. login and openWebLogin both start from the device parameter map, add their own
 * fields, POST it and hand the parsed OauthModel to the caller. validateUrls chains two checkUrl
 * HEAD requests: it tries the main URL first and the backup only when the main one fails. checkUrl
 * reports its failures through ErrorReportBuilder, and openWebLogin reports failures that are not
 * cancellations, in each case before the caller's callback runs.
 */
package cn.m4399.operate.account;

import model.Result;

import android.text.TextUtils;

import cn.m4399.operate.Callback;
import cn.m4399.operate.ErrorReportBuilder;
import cn.m4399.operate.ApiResponse;
import cn.m4399.operate.Prefs;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.network.HttpRequest;

import java.util.Map;

/**
 * web login supported, backup domains are available.
 */
public class AccountWebLogin {

    /**
     * The state comes from the given user, and the source comes from the saved login type. The
     * source falls back to "gamehub" when no login type has been saved; QuickLoginFlow stores
     * "quick" there after a successful quick login.
     */
    public void login(UserModel user, final Callback<OauthModel> callback) {
        final Map<String, String> params = DeviceManager.getInstance().getParamsMap();
        params.put("state", user.state);
        // Login source
        params.put("source", Prefs.getString("key_login_type", "gamehub"));

        // Add cloud extras.
        String cloudExt = Prefs.getString("key_cloud_ext", "");
        // cloud_ext is only added when a non-empty value is saved, so a request without a stored
        // extra carries no such key at all.
        if (!TextUtils.isEmpty(cloudExt)) {
            params.put("cloud_ext", cloudExt);
        }

        HttpRequest.post()
                .url("https://m.gamehub-api.example/openapiv2/oauth.html")
                .addBodyParams(params)
                .sendAs(OauthModel.class, callback);
    }

    /**
     * Sends a HEAD request and uses only whether it succeeded, never the response body. On failure
     * the caller receives a bare Result.FAILURE, and the status code and message go only into the
     * error report.
     */
    void checkUrl(final String action, final String url, final Callback<Void> callback) {
        HttpRequest.head().url(url).sendAs(ApiResponse.class,
                new Callback<ApiResponse>() {
                    @Override
                    public void onResult(Result<ApiResponse> r) {
                        if (r.isSuccess()) {
                            callback.onResult(Result.SUCCESS);
                            return;
                        }
                        // The report is sent before the callback runs, so a callback that throws
                        // cannot stop the report from being sent.
                        new ErrorReportBuilder()
                                .withAction(action)
                                .withUrl(url)
                                .withStatusCode(r.getCode())
                                .withErrorResponse(r.getMessage())
                                .send();
                        callback.onResult(Result.FAILURE);
                    }
                });
    }

    // Requests the web login with the saved account names.
    void openWebLogin(boolean bindState,
                      final Callback<OauthModel> callback) {
        DeviceManager device = DeviceManager.getInstance();
        final Map<String, String> params = device.getParamsMap();
        // The saved account names are sent so the web page can offer them.
        params.put("usernames", HistoryAccounts.getHistoryAccounts());
        // When bindState is false the state key is left out entirely instead of being sent empty.
        if (bindState) {
            params.put("state", device.getUser().state);
        }
        // display top-bar
        params.put("top_bar", "1");

        HttpRequest.post().url("https://m.gamehub-api.example/openapiv2/oauth.html")
                .addBodyParams(params)
                .sendAs(OauthModel.class, new Callback<OauthModel>() {
                    @Override
                    public void onResult(Result<OauthModel> r) {
                        // A cancelled request counts as success here only for reporting, so a user
                        // cancellation is not sent as an error. The callback still receives the
                        // unchanged result, cancellation included.
                        boolean success = r.isSuccess() || r.isCancelled();
                        if (!success) {
                            new ErrorReportBuilder()
                                    .withAction("login.web.request_url")
                                    .withStatusCode(r.getCode())
                                    .withErrorResponse(r.getMessage())
                                    .withParams(params).send();
                        }

                        // Anything thrown by the receiver is swallowed, so it never travels back
                        // into the HTTP layer that delivered the response.
                        try {
                            callback.onResult(r);
                        } catch (Throwable e) {
                            // Ignore exceptions thrown by the receiver.
                        }
                    }
                });
    }

    /**
     * Validate the given urls to make sure one of two can be reached.
     *
     * @param main   The main url to try.
     * @param backup The backup url to try.
     */
    void validateUrls(final String main, final String backup,
                      final Callback<String> callback) {
        // Example: if the main URL fails and the backup succeeds, the caller gets SUCCESS with the
        // backup string. If both fail, the caller gets code 23 with a localized message, and two
        // error reports are sent, one per failed check.
        checkUrl("login.web.validate_main", main, new Callback<Void>() {
            @Override
            public void onResult(Result<Void> mainResult) {
                // Availability checking for the url.
                if (mainResult.isSuccess()) {
                    // Send the measured url.
                    callback.onResult(new Result<>(Result.SUCCESS, main));
                    return;
                }

                checkUrl("login.web.validate_backup", backup,
                        new Callback<Void>() {
                            @Override
                            public void onResult(Result<Void> backupResult) {
                                if (backupResult.isSuccess()) {
                                    callback.onResult(new Result<>(Result.SUCCESS, backup));
                                    return;
                                }

                                // Neither url can be reached
                                callback.onResult(new Result<String>(23, false,
                                        ResourceHelper.getString("m4399_ope_account_url_error")));
                            }
                        });
            }
        });
    }
}

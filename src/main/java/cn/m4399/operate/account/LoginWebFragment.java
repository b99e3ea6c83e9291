/*
 * Hosts the login web page and turns its OAuth callback into a login result. setupWebView loads
 * entryUrl with two interceptors: callback-page URLs are fetched by loginWithOauthUrl, and URLs
 * containing sdk_54kf open the customer-service screen. The fetched OauthModel goes through
 * handleLoginResult, which may show a verify dialog and retry with a captcha. The flow ends in
 * finishLogin or onLoginSuccess, each of which dismisses the loading dialog, closes the activity
 * and passes the result to LoginManager. A JS bridge lets the page check installed apps, query and
 * start a download, and launch the OAuth intent through GameBoxLoginHelper.
 */
package cn.m4399.operate.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.ui.HtmlFragment;
import app.ui.ProgressDialog;
import cn.m4399.operate.ApkUtils;
import cn.m4399.operate.Callback;
import cn.m4399.operate.CutoutInfo;
import cn.m4399.operate.DownloadTask;
import cn.m4399.operate.DownloadTaskListener;
import cn.m4399.operate.ErrorReportBuilder;
import cn.m4399.operate.ActivityUtils;
import cn.m4399.operate.Prefs;
import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.UiHelper;
import cn.m4399.operate.Logger;
import cn.m4399.operate.UrlInterceptor;
import cn.m4399.operate.WebErrorListener;
import cn.m4399.operate.account.verify.VerifyDialogs;
import cn.m4399.operate.account.verify.VerifyParams;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.support.network.HttpRequest;
import dialog.CustomerServiceLauncher;
import model.Result;

import java.io.File;

public class LoginWebFragment extends HtmlFragment {
    private GameBoxLoginHelper oauthHelper;
    private ProgressDialog loadingDialog;
    private String oauthAction;

    @Override
    protected boolean isStateValid() {
        // isStateValid also does setup: it reads the OAuth action and creates the helper before
        // the base check. onActivityResult and doOauthLogin depend on both, and the arguments must
        // be non-null here.
        oauthAction = getArguments().getString("LoginRelayFragment.KEY_ACTION_OAUTH", "com.m4399.gamecenter.action.OAUTH");
        oauthHelper = new GameBoxLoginHelper();
        return super.isStateValid();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        oauthHelper.onActivityResult(getActivity(), requestCode, resultCode, data);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The bridge and downloader are attached before setupWebView starts the first load, so the
        // page can use them from the start.
        webView.addJsInterface(new WechatSupport(), "javaWechatLoginSupport");
        webView.setDownloader(new GameBoxDownloader());
        setupWebView();

        CutoutInfo.init(getActivity());
    }

    @Override
    public boolean interceptBack() {
        // Back pressed before the entry page has loaded cancels the login: the activity closes and
        // code 18 with the user-cancelled message is reported. In both cases back is reported as
        // handled.
        if (!webView.isEntryLoaded(entryUrl)) {
            finishActivity();
            LoginManager.getInstance().handleLoginResponse(new Result<>(18,
                    false, ResourceUtils.getStringId("m4399_ope_account_login_user_cancelled")));
        }
        return true;
    }

    private void setupWebView() {
        webView.loadUrlWithInterceptors(entryUrl, new WebErrorListener() {
            @Override
            public void onError(String url, String version) {
                // The base error handling runs first, then an error report with the page's user
                // agent is sent.
                LoginWebFragment.super.onError(url, version);

                new ErrorReportBuilder()
                        .withAction("login.web.load_url")
                        .withUrl(url)
                        .withUa(webView.getUserAgent())
                        .withErrorResponse(version)
                        .send();
            }
        }, new UrlInterceptor() {
            // Listening to the OAuth callback pages.
            private String[] customSchemes = {
                    "https://m.4399api.com/openapi/oauth-callback.html",
                    "https://lct-m.4399api.com/openapi/oauth-callback.html",
                    "https://ot-m.4399api.com/openapi/oauth-callback.html",
                    "https://ext-sdk.4399api2.com/openapi/oauth-callback.html"
            };

            @Override
            public boolean matches(String redirectedUrl) {
                // This is a prefix match, so any URL that starts with one of the callback pages,
                // query string included, is intercepted.
                for (String scheme : customSchemes) {
                    if (redirectedUrl.startsWith(scheme)) {
                        return true;
                    }
                }
                return false;
            }

            @Override
            public boolean overrideUrlLoading(WebView view, String redirectedUrl) {
                loginWithOauthUrl(redirectedUrl);
                // Returning true keeps the web view from loading the callback page; it is fetched
                // over HTTP by loginWithOauthUrl instead.
                return true;
            }
        }, new UrlInterceptor() {
            @Override
            public boolean matches(String redirectedUrl) {
                return redirectedUrl.contains("sdk_54kf");
            }

            @Override
            public boolean overrideUrlLoading(WebView view, String redirectedUrl) {
                CustomerServiceLauncher.newServiceBuilder().setUrl(redirectedUrl).start(getActivity(), OperateActivity.class);
                // Unlike the callback interceptor, this returns false after opening the
                // customer-service screen.
                return false;
            }
        });
    }

    private void loginWithOauthUrl(final String oauthCallbackUrl) {
        // A new dialog is created on each call and the field keeps the latest one. Every later
        // exit path dismisses it, except a successful retry in progress.
        loadingDialog = new ProgressDialog(getActivity(), ResourceUtils.getStringId("m4399_ope_loading"));
        loadingDialog.show();

        HttpRequest.get()
                .url(oauthCallbackUrl)
                .sendAs(OauthModel.class, new Callback<OauthModel>() {
                    @Override
                    public void onResult(Result<OauthModel> result) {
                        // A failed request goes to onLoginSuccess, which reports the error and
                        // forwards the failed result.
                        if (!result.isOk()) {
                            onLoginSuccess(oauthCallbackUrl, result);
                            return;
                        }
                        handleLoginResult(oauthCallbackUrl, result);
                    }
                });
    }

    private void onLoginSuccess(String oauthCallbackUrl, Result<OauthModel> result) {
        loadingDialog.dismiss();
        // Sends an error report with the status code and message, then passes the same failed
        // result to LoginManager.
        new ErrorReportBuilder()
                .withAction("login.web.calllback")
                .withUrl(oauthCallbackUrl)
                .withStatusCode(result.getCode())
                .withErrorResponse(result.getMessage())
                .send();

        LoginManager.getInstance().handleLoginResponse(result);
        finishActivity();
    }

    private void handleLoginResult(final String oauthCallbackUrl, Result<OauthModel> result) {
        OauthModel oauth = result.getData();
        // Codes 101, 103 and 104 need verification before login can finish.
        if (oauth.needsVerify()) {
            if (ActivityUtils.isAlive(getActivity())) {
                new VerifyDialogs().showVerifyDialog(getActivity(), oauth.verifyModel, "", new Callback<VerifyParams>() {
                    @Override
                    public void onResult(Result<VerifyParams> result) {
                        if (result.isOk()) {
                            // After verification the same callback URL is requested again with the
                            // captcha. Its response re-enters handleLoginResult, so verification
                            // can repeat.
                            requestLoginWithCaptcha(oauthCallbackUrl, result.getData());
                        } else if (
                                ResourceUtils.getString(ResourceUtils.getStringId("m4399_ope_verify_cancelled")).equals(result.getMessage())
                        ) {
                            // A cancelled verify is recognised by comparing its message with the
                            // cancel string. The entry page is reloaded and the fragment stays
                            // open.
                            setupWebView();
                            loadingDialog.dismiss();
                        } else {
                            // Any other verify failure ends the login, carrying the verify
                            // result's error into an OauthModel result.
                            finishLogin(new Result<OauthModel>(result));
                        }
                    }
                });
            } else {
                // With the activity gone the verify dialog cannot be shown, so the verify-needed
                // result is passed on as it is.
                finishLogin(new Result<OauthModel>(result));
            }
        } else {
            finishLogin(result);

            // Quick login is disabled after every outcome that needed no verification, once the
            // result has been reported.
            LoginManager.getInstance().disableQuickLogin();
        }
    }

    private void finishLogin(Result<OauthModel> oauthResult) {
        loadingDialog.dismiss();
        // Without data, for example a wrapped verify error, the result is reported without saving
        // an account type.
        if (oauthResult.getData() == null) {
            finishActivity();
            LoginManager.getInstance().handleLoginResponse(oauthResult);
            return;
        }

        if (oauthResult.getData().user != null) {
            // The account type is saved under key_login_type only when the parsed user is present.
            Prefs.putString("key_login_type", oauthResult.getData().user.accountType);
        }

        finishActivity();
        LoginManager.getInstance().handleLoginResponse(oauthResult);
    }

    private void requestLoginWithCaptcha(final String oauthUrl, VerifyParams data) {
        HttpRequest.get()
                .url(oauthUrl)
                .addParam("captcha", data.getCaptcha())
                .sendAs(OauthModel.class, new Callback<OauthModel>() {
                    @Override
                    public void onResult(Result<OauthModel> result) {
                        if (!result.isOk()) {
                            onLoginSuccess(oauthUrl, result);
                            return;
                        }
                        handleLoginResult(oauthUrl, result);
                    }
                });
    }

    @Keep
    public class WechatSupport {
        @Deprecated
        @JavascriptInterface
        public void startDownloadGameBox() {
            // Bridge calls arrive off the UI thread, so the download is started through
            // runOnUiThread, and only while the activity is alive.
            if (ActivityUtils.isAlive(getActivity())) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new DownloadTaskListener().handleUrlWithPackage(
                                DeviceManager.getInstance().getConfig().gameBox.url, "com.m4399.gamecenter"
                        );
                    }
                });
            }
        }

        @Deprecated
        @JavascriptInterface
        public boolean isWechatInstalled() {
            return ActivityUtils.isWechatInstalled();
        }

        @Deprecated
        @JavascriptInterface
        public boolean isGameBoxInstalled() {
            return ActivityUtils.isGameBoxInstalled();
        }

        @JavascriptInterface
        public int getUrlStatus(String gameboxUrl) {
            // Status of the task for the given URL paired with the fixed package name; the codes
            // are the same ones GameBoxDownloader switches on.
            return DownloadTaskListener.getTaskWithPackage(gameboxUrl, "com.m4399.gamecenter").getStatus();
        }

        @JavascriptInterface
        public void doOauthLogin() {
            // Launched through this fragment so the intent's result comes back to onActivityResult
            // above.
            oauthHelper.startOauthIntent(LoginWebFragment.this, oauthAction);
        }
    }

    private static class GameBoxDownloader extends DownloadTaskListener {
        @Override
        protected void showDownloadStatus(DownloadTask task) {
            // The status is looked up again by URL and package. 0 only logs, 2 shows the running
            // toast, 8 checks the file on disk, and any other value starts the task.
            switch (DownloadTaskListener.getTaskWithPackage(task.getUrl(), "com.m4399.gamecenter").getStatus()) {
                case 0:
                    Logger.debugLong("game box already download and use it");
                    break;
                case 2:
                    UiHelper.showToast(ResourceUtils.getStringId("m4399_download_toast_running"));
                    break;
                case 8:
                    // Existing file: a valid APK gets the success toast, and an invalid one gets
                    // the open-file toast.
                    if (new File(task.getFilepath()).exists()) {
                        if (ApkUtils.isValidApk(task.getFilepath())) {
                            UiHelper.showToast(ResourceUtils.getStringId("m4399_download_toast_success"));
                        } else {
                            UiHelper.showToast(ResourceUtils.getStringId("m4399_download_toast_open_file"));
                        }
                    } else {
                        // Restart the download if the APK file is missing.
                        UiHelper.showToast(ResourceUtils.getStringId("m4399_download_toast_pending"));
                        task.start();
                    }
                    break;
                default:
                    // Start the task.
                    task.start();
                    UiHelper.showToast(ResourceUtils.getStringId("m4399_download_toast_pending"));
                    break;
            }
        }

        @Override
        public void handleUrl(String url) {
            // Every URL handed over by the web view is tied to the same fixed package name.
            super.handleUrlWithPackage(url, "com.m4399.gamecenter");
        }
    }
}

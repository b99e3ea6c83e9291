/*
 * Handles navigation for an AlWebView. sms and tel links go to messaging and dialer apps, .apk
 * links go to a download listener, and registered UrlInterceptors can take over matching URLs.
 * Each onPageStarted records lastUrl and schedules a 30-second timeout, which onPageFinished
 * disarms; if it fires while its URL is still the latest started page, loading stops and the
 * owner's error listener is told. Main-frame network errors are mapped to localized messages and
 * reported after loading about:blank, and HTTP errors plus any network errors not skipped are
 * passed to RequestHelper's cache.
 */
package cn.m4399.operate.support.component.webview;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.m4399.operate.ActivityUtils;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.Device;
import cn.m4399.operate.ViewInflater;
import cn.m4399.operate.UiHelper;
import cn.m4399.operate.Logger;
import cn.m4399.operate.UrlInterceptor;
import cn.m4399.operate.DownloadTaskListener;
import cn.m4399.operate.support.network.RequestHelper;

public class AlWebViewClient extends WebViewClient {

    private AlWebView webView;
    private Context context;
    private UrlInterceptor[] interceptors;
    /**
     * Set when an interceptor's overrideUrlLoading returns true. handleInterceptors then matches
     * nothing until setInterceptors clears it, so an interceptor list takes over at most once.
     */
    private boolean intercepted;
    /**
     * Becomes null after an interceptor fires or after release, which turns the load timeout off
     * for the rest of this client's life.
     */
    private LoadTimeoutTask timeoutTask;
    /**
     * URL of the most recent onPageStarted. A newer navigation changes it, which makes an older
     * pending timeout do nothing.
     */
    private String lastUrl;

    /**
     * One main-thread Handler per client. schedule posts the outer timeoutTask field, which is
     * this same instance while it exists.
     */
    private class LoadTimeoutTask implements Runnable {
        private final Handler handler = new Handler(Looper.getMainLooper());
        private String url;

        /**
         * A null token removes every pending post on this Handler, and the blank url makes run do
         * nothing even if it is invoked.
         */
        void cancel() {
            url = "";
            handler.removeCallbacksAndMessages(null);
        }

        /**
         * Removing the earlier post first keeps at most one timeout pending, so each new page
         * restarts the 30-second window.
         */
        void schedule(String url) {
            handler.removeCallbacks(timeoutTask);
            timeoutTask.url = url;
            handler.postDelayed(timeoutTask, 30 * 1000L);
        }

        @Override
        public void run() {
            // All three must hold: the page has not finished (onPageFinished blanks url), no later
            // page has started, and a listener is set.
            if (!TextUtils.isEmpty(this.url) && this.url.equals(lastUrl) && webView.errorListener != null) {
                webView.stopLoading();
                webView.errorListener.onError(this.url, ResourceHelper.getString(
                        ResourceHelper.stringId("m4399_network_error_timeout")));
            }
        }

    }

    /**
     * 根据错误描述返回网络错误提示。
     */
    private String networkErrorMessage(String errorDescription) {
        // The offline check comes first, so with no connection every description gives the
        // no-connection message. Otherwise the upper-cased description is matched:
        // "net::ERR_TIMED_OUT" gives the timeout message, and anything unmatched gives the generic
        // one.
        if (!ActivityUtils.isNetworkConnected()) {
            return ResourceHelper.getString(ResourceHelper.stringId("m4399_network_error_no_connection"));
        }

        String err = errorDescription.toUpperCase();
        if (err.contains("INTERNET_DISCONNECTED")) {
            return ResourceHelper.getString(ResourceHelper.stringId("m4399_network_error_no_connection"));
        } else if (err.contains("TIMED_OUT")) {
            return ResourceHelper.getString(ResourceHelper.stringId("m4399_network_error_timeout"));
        } else {
            return ResourceHelper.getString(ResourceHelper.stringId("m4399_network_error_normal"));
        }
    }

    /**
     * 处理 SMS 链接
     */
    private boolean handleSms(String urlString) {
        // The number is the text between the first and second colon, so "sms:12345" sends
        // "smsto:12345". A link without a colon part returns false and falls through to the later
        // handlers.
        if (!urlString.startsWith("sms") || urlString.split(":").length < 2) {
            return false;
        }
        String number = urlString.split(":")[1];

        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse("smsto:" + number));

        // 检查手机里是否有处理这种Intent的软件，有的话，就跳转到它所定义的Activity
        if (ActivityUtils.canHandleIntent(intent)) {
            UiHelper.startIntent(intent);
            return true;
        }

        return false;
    }

    /**
     * 处理 TEL 链接
     */
    private boolean handleTel(String urlString) {
        // The tel URI goes to ACTION_DIAL unchanged, which opens the dialer with the number filled
        // in rather than placing the call. Returns false when no app can dial, so the link falls
        // through.
        if (!urlString.startsWith("tel") || urlString.split(":").length < 2) {
            return false;
        }

        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(urlString));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // 检查手机里是否有处理这种Intent的软件，有的话，就跳转到它所定义的Activity
        if (ActivityUtils.canHandleIntent(intent)) {
            UiHelper.startIntent(intent);
            return true;
        }

        return false;
    }

    /**
     * Matches by suffix only, so a URL with a query string after .apk is not caught here. A match
     * stops the load and consumes the link.
     */
    private boolean handleApkDownload(WebView view, String url) {
        if (!url.endsWith(".apk")) {
            return false;
        }

        view.stopLoading();

        if (null != webView.downloader) {
            webView.downloader.handleUrl(url);
        } else {
            new DownloadTaskListener().handleUrl(url);
        }

        return true;
    }

    /**
     * Called from navigation, page-start and error callbacks, so an interceptor can claim a URL at
     * whichever stage first sees it. The first non-null interceptor that matches wins. The load is
     * stopped and the timeout dropped for good even if overrideUrlLoading returns false, and true
     * is still returned so the caller skips its own handling.
     */
    private boolean handleInterceptors(WebView view, String url) {
        if (interceptors == null || interceptors.length <= 0 || intercepted) {
            return false;
        }

        for (UrlInterceptor interceptor : interceptors) {
            if (interceptor == null || !interceptor.matches(url)) {
                continue;
            }

            view.stopLoading();

            if (timeoutTask != null) {
                timeoutTask.cancel();
                timeoutTask = null;
            }

            intercepted = interceptor.overrideUrlLoading(view, url);
            return true;
        }

        return false;
    }

    /**
     * Keeps the AlWebView so it can read and write the shared state; the Context is used only to
     * build the SSL dialog.
     */
    protected AlWebViewClient(Context context, AlWebView alWebView) {
        this.webView = alWebView;
        this.context = context;
        this.timeoutTask = new LoadTimeoutTask();
    }

    /**
     * Release resources
     */
    void release() {
        // Clears the owner and context references, so callbacks must stop reaching this client
        // first; AlWebView.reset swaps the clients before calling this.
        interceptors = null;

        if (timeoutTask != null) {
            timeoutTask.cancel();
            timeoutTask = null;
        }

        webView = null;
        context = null;
    }

    /**
     * Clearing intercepted lets the new list take over again.
     */
    void setInterceptors(UrlInterceptor... interceptors) {
        this.interceptors = interceptors;
        intercepted = false;
    }

    /**
     * The webView parameter here is the platform WebView and shadows the field; this.webView is
     * the owning AlWebView.
     */
    @Override
    public void onPageFinished(WebView webView, String url) {
        Logger.debugLongFormatted("++++++  onPageFinished: %s", url);
        // Turns automatic image loading back on if it is off.
        if (!webView.getSettings().getLoadsImagesAutomatically()) {
            webView.getSettings().setLoadsImagesAutomatically(true);
        }

        if (timeoutTask != null) {
            // Blanking the URL disarms the pending timeout without removing it from the Handler;
            // run then does nothing.
            timeoutTask.url = "";
        }

        webView.requestFocus();

        // Clear history when the entry page has finished loading
        if (url.equals(this.webView.entryUrl)) {
            this.webView.entryLoaded = true;
            webView.clearHistory();
        }
    }

    @Override
    public void onPageStarted(WebView webView, String url, Bitmap favicon) {
        Logger.debugLongFormatted(">>>>>>  onPageStarted : %s", url);

        // Recorded before the interceptors run, so a pending timeout always compares against the
        // latest start.
        lastUrl = url;

        if (handleInterceptors(webView, url)) {
            return;
        }

        // Schedule a timeout task; if the page is not loaded after a period, an error is reported.
        if (timeoutTask != null) {
            timeoutTask.schedule(url);
        }
    }

    @Override
    public void onReceivedError(WebView webView, WebResourceRequest request,
            WebResourceError error) {
        // Below Android 6.0 the older overload further down handles errors, so each error is
        // handled by exactly one overload.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        String url = request.getUrl().toString();
        String description = error.getDescription().toString();
        int errerCode = error.getErrorCode();
        Logger.debugLongFormatted("======  onReceivedError: %s, %s, %d", description, url,
                errerCode);

        if (handleInterceptors(webView, url)) {
            return;
        }

        // These four descriptions are dropped with no listener call and no cache report.
        if (description.equals("net::ERR_FAILED")) {
            return;
        }

        if (description.equals("net::ERR_NAME_NOT_RESOLVED")) {
            return;
        }

        if (description.equals("net::ERR_CONNECTION_ABORTED")) {
            return;
        }

        if (description.equals("net::ERR_UNKNOWN_URL_SCHEME")) {
            return;
        }

        // Only main-frame failures blank the page and reach the listener; subresource failures
        // only go to the cache.
        if (request.isForMainFrame() && this.webView.errorListener != null) {
            webView.loadUrl("about:blank");
            this.webView.errorListener.onError(url, networkErrorMessage(description));
        }
        RequestHelper.getCache().reportError(url, errerCode);
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request,
            WebResourceResponse errorResponse) {
        String url = request.getUrl().toString();
        int statusCode = errorResponse.getStatusCode();

        Logger.debugLongFormatted("======  onReceivedHttpError: %s, %s, %s", url,
                request.getRequestHeaders(), statusCode);
        // HTTP status errors are only logged and recorded; the page stays, and the listener is not
        // called.
        RequestHelper.getCache().reportHttpError(url, statusCode);

        super.onReceivedHttpError(view, request, errorResponse);
    }

    @SuppressLint("WebViewClientOnReceivedSslError")
    @Override
    public void onReceivedSslError(WebView webView, final SslErrorHandler handler,
            SslError error) {
        // With the global ignoreSslError flag set, every certificate error proceeds without
        // asking; otherwise a dialog built on the stored Context lets the user proceed or cancel.
        if (ViewInflater.getInstance().ignoreSslError) {
            handler.proceed();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(ResourceHelper.stringId("m4399_webview_ssl_error_title"))
                .setMessage(ResourceHelper.stringId("m4399_webview_ssl_error_message"))
                .setPositiveButton(ResourceHelper.stringId("m4399_action_goon"),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                handler.proceed();
                                dialog.dismiss();
                            }
                        }).setNegativeButton(ResourceHelper.stringId("m4399_action_cancel"),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                        dialog.dismiss();
                    }
                }).create().show();
    }

    /**
     * @noinspection deprecation
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Handlers run in order and the first that returns true consumes the link: sms, tel, .apk,
        // interceptors, then the default behavior.
        Logger.debugLongFormatted("******  shouldOverrideUrlLoading: %s", url);

        return handleSms(url)
                || handleTel(url)
                || handleApkDownload(view, url)
                || handleInterceptors(view, url)
                || super.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Applies the same handler chain as the string overload, so both entry points behave
        // alike.
        if (Device.sdkInt >= Build.VERSION_CODES.LOLLIPOP) {
            String url = request.getUrl().toString();
            Logger.debugLongFormatted("++++++  shouldOverrideUrlLoading: %s", url);

            return handleSms(url)
                    || handleTel(url)
                    || handleApkDownload(view, url)
                    || handleInterceptors(view, url)
                    || super.shouldOverrideUrlLoading(view, request);
        } else {
            return super.shouldOverrideUrlLoading(view, request);
        }
    }

    /**
     * @noinspection deprecation
     */
    @Override
    public void onReceivedError(WebView webView, int errorCode, String description,
            String failingUrl) {
        // Used only below Android 6.0. Unlike the newer overload, it skips no descriptions and
        // reports every failure, main frame or not; the cache report comes before the listener
        // call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return;
        }

        Logger.debugLongFormatted("=====-  onReceivedError: %s, %s, %d", description, failingUrl, errorCode);

        if (handleInterceptors(webView, failingUrl)) {
            return;
        }

        RequestHelper.getCache().reportError(failingUrl, errorCode);
        if (this.webView.errorListener != null) {
            webView.loadUrl("about:blank");
            this.webView.errorListener.onError(failingUrl, networkErrorMessage(description));
        }
    }
}

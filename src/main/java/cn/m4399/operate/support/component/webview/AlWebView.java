/*
 * Wraps an inflated WebView in a RelativeLayout and adds entry-URL tracking, downloads, a
 * JavaScript bridge, error reporting and a progress display. Loading an entry URL resolves it
 * through RequestHelper's cache, stores it in entryUrl and clears entryLoaded. AlWebViewClient
 * shares the package-private entryUrl, entryLoaded, errorListener and downloader fields: it sets
 * entryLoaded and clears history when the entry page finishes, and reports errors through
 * errorListener. AlWebChromeClient drives either a smooth progress bar or a circular indicator,
 * chosen by progressStyle, and reports pages whose title contains a configured error title. reset,
 * also run on detach, swaps in plain clients and releases the custom client.
 */
package cn.m4399.operate.support.component.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import cn.m4399.operate.ActivityUtils;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.WebErrorListener;
import cn.m4399.operate.ViewInflater;
import cn.m4399.operate.LoadingIndicator;
import cn.m4399.operate.Logger;
import cn.m4399.operate.UrlInterceptor;
import cn.m4399.operate.support.component.progress.SmoothProgressBar;
import cn.m4399.operate.support.network.RequestHelper;
import cn.m4399.operate.DownloadTaskListener;

import java.util.HashMap;

/**
 * 支持下载、文件选择、链接拦截的 WebView。
 * <p>
 * 下载: 请参考 {@link #setDownloader(DownloadTaskListener)} </br> 上传: 请参考 {@link
 * FileChooseWebChromeClient}
 */
public class AlWebView extends RelativeLayout {

    private WebView webView;
    private AlWebViewClient webViewClient;
    /**
     * The entry URL after resolution through RequestHelper's cache. onPageFinished, canGoBackTo
     * and isEntryLoaded all compare against it.
     */
    String entryUrl;
    /**
     * Set once the entry page has finished loading; a new entry URL clears it.
     */
    boolean entryLoaded;
    /**
     * Receives timeout, network and error-title failures; the clients check it for null, and reset
     * sets it to null, which silences them.
     */
    WebErrorListener errorListener;
    /**
     * AlWebViewClient uses this for .apk links; when it is null, a fresh DownloadTaskListener is
     * built for each link.
     */
    DownloadTaskListener downloader;
    /**
     * A value of 1 selects the circular indicator in AlWebChromeClient.onProgressChanged; any
     * other value, including the default 0, selects the smooth progress bar.
     */
    private int progressStyle = 0;

    /**
     * Runs once from bindViews, after the clients are attached. The ViewInflater suffix is
     * appended last so that it follows the WebView's default user agent.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void configureSettings() {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        // Each load bypasses the HTTP cache and goes to the network.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setSavePassword(false);
        settings.setSaveFormData(false);
        settings.setAllowFileAccess(true);

        // 允许 https 页面加载 http 资源
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        // 允许显示图片
        settings.setLoadsImagesAutomatically(true);

        appendUserAgent(ViewInflater.getInstance().getUserAgent());
    }

    public AlWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * Inflates the layout into this view; bindViews and AlWebChromeClient then look up the
     * webview, progress bar and indicator ids inside it.
     */
    private void initView(Context context) {
        LayoutInflater.from(context).inflate(
                ResourceHelper.layoutId("m4399_ope_support_webview_layout"), this);
        bindViews();
    }

    private void bindViews() {
        webView = findViewById(ResourceHelper.widgetId("m4399_native_webview"));

        // 有网络时按返回键回到上一页
        webView.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only a back key-down is consumed, and only when there is history and a network
                // connection; any other case returns false so the host handles the key.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK
                            && webView.canGoBack()
                            && ActivityUtils.isNetworkConnected()) {
                        webView.goBack();
                        return true;
                    }
                }
                return false;
            }
        });
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        // The custom client is kept in a field so that loadUrlWithInterceptors and reset can reach
        // it.
        webViewClient = new AlWebViewClient(getContext(), this);
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(new AlWebChromeClient(this));

        // 默认的设置
        configureSettings();
    }

    /**
     * Sets the listener and the interceptors before loadUrl because the client consults both from
     * the first onPageStarted. Must be called before reset, which nulls webViewClient.
     */
    public void loadUrlWithInterceptors(
            String url, WebErrorListener errorListener, UrlInterceptor... interceptors) {
        this.errorListener = errorListener;
        webViewClient.setInterceptors(interceptors);

        this.entryUrl = RequestHelper.getCache().resolveUrl(url);
        entryLoaded = false;
        webView.loadUrl(entryUrl, new HashMap<String, String>());
    }

    /**
     * Builds a javascript: URL that calls window.<name> with the arguments joined by commas. Null
     * becomes undefined; a String becomes a single-quoted literal with backslash, quote, newline
     * and carriage return escaped; any other object uses toString. For example, name "cb" with
     * ("it's", 3, null) gives javascript:window.cb('it\'s',3,undefined);. The call goes through
     * loadUrl, so any return value is lost; evaluateJavascript can return one.
     */
    public void callJavascript(String name, Object... params) {
        StringBuilder sb = new StringBuilder();

        if (params != null && params.length > 0) {
            for (Object p : params) {
                Object v;
                if (p == null) {
                    v = "undefined";
                } else if (p instanceof String) {
                    // 转义后作为 JS 字符串字面量
                    v = "'" + ((String) p).replace("\\", "\\\\").replace("'", "\\'")
                            .replace("\n", "\\n").replace("\r", "\\r") + "'";
                } else {
                    v = p;
                }

                // A comma goes only between arguments, since sb is empty before the first one.
                if (sb.length() > 0) {
                    sb.append(",").append(v);
                } else {
                    sb.append(v);
                }
            }

            name = String.format("javascript:window.%s(%s);", name, sb);
        } else {
            name = String.format("javascript:window.%s();", name);
        }

        Logger.debugLongFormatted("invoke js method: %s", name);

        webView.loadUrl(name);
    }

    /**
     * Swapping both clients first stops callbacks into AlWebViewClient and AlWebChromeClient. The
     * custom client then drops its references and cancels its timeout. The null check lets reset
     * run more than once, for example from a caller and again on detach.
     */
    public void reset() {
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient());
        if (webViewClient != null) {
            webViewClient.release();
            webViewClient = null;
        }
        errorListener = null;
    }

    /**
     * Joins with one space, so "UA" plus "X" gives "UA X". An empty or null suffix changes
     * nothing, and an empty current agent is replaced by the suffix alone.
     */
    public void appendUserAgent(String toAppend) {
        if (!TextUtils.isEmpty(toAppend)) {
            String ua = webView.getSettings().getUserAgentString();
            ua = !TextUtils.isEmpty(ua) ? ua + " " + toAppend : toAppend;
            webView.getSettings().setUserAgentString(ua);
        }
    }

    /**
     * 解析并记录入口 URL，然后加载。
     *
     * @param url URL to load
     */
    public void loadUrl(String url) {
        this.entryUrl = RequestHelper.getCache().resolveUrl(url);
        // Cleared so that isEntryLoaded reports false until onPageFinished sees this URL.
        entryLoaded = false;
        webView.loadUrl(entryUrl);
    }

    /**
     * Clears history one second after the load starts, not when the page finishes. Unlike loadUrl,
     * it leaves entryUrl and entryLoaded unchanged.
     */
    public void loadUrlAndClearHistory(String url) {
        webView.loadUrl(url);
        webView.postDelayed(new Runnable() {
            @Override
            public void run() {
                webView.clearHistory();
            }
        }, 1000);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching releases the custom client and the error listener, so a view attached again
        // reports no errors and runs no interceptors until a new client is set.
        reset();
    }

    /**
     * The same listener serves both the WebView's download events and AlWebViewClient's .apk link
     * handling.
     */
    public void setDownloader(DownloadTaskListener downloader) {
        webView.setDownloadListener(downloader);
        this.downloader = downloader;
    }

    /**
     * After this call, reset releases this client instead of the one built in bindViews.
     */
    public void setWebViewClient(AlWebViewClient client) {
        webViewClient = client;
        webView.setWebViewClient(client);
    }

    @SuppressLint({"JavascriptInterface", "AddJavascriptInterface"})
    public void addJsInterface(Object object, String name) {
        webView.addJavascriptInterface(object, name);
    }

    @RequiresApi(api = 19)
    public void evaluateJavascript(@NonNull String script,
            @Nullable ValueCallback<String> resultCallback) {
        webView.evaluateJavascript(script, resultCallback);
    }

    /**
     * True only when previous is neither about:blank (which the error paths load) nor the entry
     * URL, and the WebView has history. previous is compared as given, without cache resolution,
     * and must not be null.
     */
    public boolean canGoBackTo(String previous) {
        return !previous.equals("about:blank") && !previous.equals(this.entryUrl)
                && webView.canGoBack();
    }

    /**
     * Whether this entry page has finished loading here.
     */
    public boolean isEntryLoaded(String url) {
        // Resolves url the same way loadUrl does before comparing, so a caller can pass the
        // unresolved URL it loaded.
        return entryLoaded && RequestHelper.getCache().resolveUrl(url).equals(entryUrl);
    }

    public String getEntryUrl() {
        return entryUrl;
    }

    public @NonNull String getUrl() {
        return webView.getUrl();
    }

    public String getUserAgent() {
        return webView.getSettings().getUserAgentString();
    }

    public void goBack() {
        webView.goBack();
    }

    public void pause() {
        webView.onPause();
    }

    public void resume() {
        webView.onResume();
    }

    public void allowMediaWithoutGesture() {
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
    }

    public void setTransparentBackground() {
        webView.setBackgroundColor(Color.TRANSPARENT);
    }

    public void setProgressStyle(int progressStyle) {
        this.progressStyle = progressStyle;
    }

    /**
     * Replaces AlWebChromeClient, so progress display and error-title checks stop unless the new
     * client extends it, as FileChooseWebChromeClient does.
     */
    public void setWebChromeClient(WebChromeClient client) {
        webView.setWebChromeClient(client);
    }

    public void stopLoading() {
        webView.stopLoading();
    }

    /**
     * Looks up its views through the owning AlWebView on every callback rather than holding them.
     */
    public static class AlWebChromeClient extends WebChromeClient {

        private final AlWebView mAlWebView;
        private String[] mErrorTitle;

        public AlWebChromeClient(AlWebView alWebView) {
            mAlWebView = alWebView;
        }

        /**
         * Loads the error-title array on first use and keeps it for the life of this client.
         */
        private String[] errorTitles() {
            if (mErrorTitle == null) {
                mErrorTitle = ResourceHelper.resources().getStringArray(ResourceHelper.arrayId("m4399_webview_error_titles"));
            }

            return mErrorTitle;
        }

        /**
         * progressStyle 为 1 时使用圆形加载指示，否则使用平滑进度条。
         */
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            SmoothProgressBar pb = mAlWebView.findViewById(
                    ResourceHelper.widgetId("m4399_smooth_progress_bar"));
            // With style 1 the smooth bar stays hidden. The circular indicator is shown and
            // started at the first progress below 100 while it is hidden, and is stopped and
            // hidden at 100; values in between leave it spinning.
            if (mAlWebView.progressStyle == 1) {
                pb.setVisibility(GONE);
                ImageView cpb = mAlWebView.findViewById(
                        ResourceHelper.widgetId("m4399_id_iv_cpb"));
                if (cpb != null) {
                    if (newProgress < 100 && cpb.getVisibility() == GONE) {
                        cpb.setVisibility(VISIBLE);
                        LoadingIndicator.startLoading(cpb,
                                ResourceHelper.color(
                                        ResourceHelper.colorId("m4399_color_progress")), 0);
                    } else if (newProgress == 100) {
                        LoadingIndicator.stopLoading(cpb);
                        cpb.setVisibility(GONE);
                    }
                }
            } else {
                // changeProgress ignores values that are not above the current progress, and hides
                // the bar at 100 when that equals the bar's max.
                pb.changeProgress(newProgress, true);
            }

            super.onProgressChanged(view, newProgress);
        }

        /**
         * 拦截 APP 中一些带错误码标题的页面。
         */
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            Logger.debugLongFormatted(
                    "onReceivedTitle: %s, %s", title, mAlWebView.entryUrl);

            WebErrorListener errorCallback = mAlWebView.errorListener;
            if (errorCallback == null || title == null) {
                return;
            }

            // The first error title found as a substring wins. The page is swapped for
            // about:blank, and the error is reported once with the entry URL rather than the
            // page's own URL.
            for (String errTitle : errorTitles()) {
                if (title.contains(errTitle)) {
                    view.loadUrl("about:blank");
                    errorCallback.onError(mAlWebView.entryUrl, title);
                    break;
                }
            }
        }
    }
}

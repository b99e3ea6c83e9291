/*
 * Shows one privacy document in a WebView. It takes the title and URL from the extras put by
 * CuLoginActivity.openPrivacyContent, and falls back to a string-resource URL when no entry is
 * given. A progress bar follows loading and is hidden 400 ms after reaching 100, while the WebView
 * stays hidden from page start to page finish. The layout and animations come from the current
 * CuAccountLogin's uiConfig, and onDestroy clears and destroys the WebView and then removes the
 * cookies.
 */
package cn.m4399.operate.account.onekey.cu;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.login.LoginSdk;

import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.AuthPageConfig;

public class CuPrivacyContentActivity extends FragmentActivity {

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        final TextView titleView = findViewById(ResourceHelper.getId("ct_account_webview_title"));
        // When the extra is missing, the title already in the layout stays.
        if (getIntent() != null && getIntent().getStringExtra("UcPrivacyContentActivity.KEY_TITLE") != null) {
            titleView.setText(getIntent().getStringExtra("UcPrivacyContentActivity.KEY_TITLE"));
        }

        bindClick(ResourceHelper.getId("ct_account_webview_return"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        final WebView webView = findViewById(ResourceHelper.getId("ct_account_webview"));
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(final WebView view, final int newProgress) {
                final ProgressBar progressBar = findViewById(ResourceHelper.getId("ct_account_progressbar_gradient"));

                // At 100 the bar is filled and hidden after the delay; any lower value shows it
                // again, so a new load brings it back.
                if (newProgress == 100) {
                    progressBar.setProgress(newProgress);
                    progressBar.postDelayed(new Runnable() {
                        public void run() {
                            // Hide the bar shortly after loading completes.
                            progressBar.setVisibility(View.GONE);
                        }
                    }, 400);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(newProgress);
                }
            }
        });

        // Keep the page hidden until it has finished loading.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                webView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                webView.setVisibility(View.VISIBLE);
            }
        });

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        String url;
        // A missing entry falls back to the URL kept as a string resource.
        if (getIntent() != null && getIntent().getStringExtra("UcPrivacyContentActivity.KEY_ENTRY") != null) {
            url = getIntent().getStringExtra("UcPrivacyContentActivity.KEY_ENTRY");
        } else {
            url = getString(ResourceHelper.getStringId("m4399_login_privacy_protocol_unicom"));
        }
        webView.loadUrl(url);
    }

    private void bindClick(int id, View.OnClickListener listener) {
        final View view = findViewById(id);
        view.setClickable(true);
        view.setFocusable(true);
        view.setOnClickListener(listener);
    }

    @Override
    public void finish() {
        super.finish();
        // The config is fetched again on each call, so the current service must still be the
        // CuAccountLogin whose uiConfig was set for the login page.
        overridePendingTransition(getUiConfig().getCloseEnterAnim(), getUiConfig().getCloseExitAnim());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout comes from the config, so the ids used in initWebView must exist in that
        // layout.
        setContentView(getUiConfig().getPrivacyLayoutResId());

        initWebView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseWebView();
    }

    private void releaseWebView() {
        // History, form data and cache are cleared before destroy, because the WebView cannot be
        // used afterwards.
        WebView webView = findViewById(ResourceHelper.getId("ct_account_webview"));
        webView.clearHistory();
        webView.clearFormData();
        webView.clearCache(true);
        webView.destroy();

        // CookieManager is one shared instance, so this removes cookies for every WebView in the
        // app, not just this page.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.removeSessionCookie();
        cookieManager.removeAllCookie();
    }

    private AuthPageConfig getUiConfig() {
        return ((CuAccountLogin) LoginSdk.getInstance().getCurrentService()).getUiConfig();
    }
}

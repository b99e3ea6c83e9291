/*
 * Dialog that loads one URL into an AlWebView, with a navigation bar whose buttons follow the page
 * history. When loading fails, an error view replaces the page. bindBody builds the bar, installs
 * a page client and starts the load with the interceptors from getExtraHandlers. On onError, the
 * error stub is inflated once, the page is hidden and the return button closes the dialog. Tapping
 * the error area reloads with a cleared history, and its header opens system settings. The native
 * web view is destroyed when the dialog leaves the window.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewStub;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.UrlInterceptor;
import cn.m4399.operate.WebErrorListener;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.component.webview.AlWebViewClient;

/**
 * Dialog that shows a web page.
 *
 * Modes 0 and 1 inflate a navigation bar (0 outside, 1 inside the page area);
 * other modes use the dialog title and a placeholder navigation bar.
 */
public class WebDialog extends AbsDialog implements WebErrorListener {

    protected View errorView;
    protected AlWebView webView;
    /**
     * Loaded in bindBody and again on each retry.
     */
    protected final String url;
    private final int navMode;
    private NavigationBar navBar;

    public WebDialog(@NonNull Activity context, String url,
                     int menuMode, DialogBuilder builder) {
        super(context, builder);

        this.url = url;
        this.navMode = menuMode;
    }

    /**
     * For modes other than 0 and 1, the title goes to the dialog's own title view and a
     * placeholder bar is returned, so navBar is never null. When both title and titleRes are set,
     * titleRes is applied last and wins.
     */
    private NavigationBar initNavBar() {
        boolean insideMode = navMode == 1;

        if (navMode != 0 && navMode != 1) {
            if (builder.title != null) {
                setTitle(builder.title);
            }
            if (builder.titleRes > 0) {
                setTitle(builder.titleRes);
            }

            return new NavigationBar.PlaceholderNavigationBar(getContext());
        }

        (((ViewStub) findViewById(insideMode ?
                ResourceHelper.getId("m4399_webview_stub_inside_nav") :
                ResourceHelper.getId("m4399_webview_stub_outside_nav"))))
                .inflate();
        NavigationBar bar = new NavigationBar(findViewById(ResourceHelper.getId("m4399_navigation_bar")));
        // In inside mode the bar gets no title.
        if (!insideMode) {
            if (builder.title != null) {
                bar.setTitle(builder.title);
            }
            if (builder.titleRes > 0) {
                bar.setTitle(builder.titleRes);
            }
        }

        return bar;
    }

    @Override
    public void onError(String url, String failingUrl) {
        // Inflated only on the first failure and reused after that, since a ViewStub cannot be
        // inflated twice.
        if (errorView == null) {
            errorView = (((ViewStub) findViewById(ResourceHelper.getId("m4399_webview_stub_error_view")))).inflate();
        }

        errorView.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);

        bindRetry();

        errorView.findViewById(ResourceHelper.getId("m4399_webview_error_view_container"))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        retry();
                    }
                });
        errorView.findViewById(ResourceHelper.getId("m4399_webview_error_view_header"))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the system Settings screen from the dialog's context.
                        Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
                        getContext().startActivity(intent);
                    }
                });
    }

    @Override
    protected void bindBody() {
        // navBar must exist before the client is installed, because onPageFinished and bindRetry
        // use it.
        navBar = initNavBar();
        webView = findViewById(ResourceHelper.getId("m4399_webview_parent"));
        webView.setWebViewClient(new AlWebViewClient(getContext(), webView) {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Return goes back in the page history when possible, otherwise closes the dialog.
                if (WebDialog.this.webView.canGoBackTo(url)) {
                    WebDialog.this.navBar.setReturnListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            WebDialog.this.webView.goBack();
                        }
                    }).setCloseListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            WebDialog.this.close();
                        }
                    });
                } else {
                    // Only the return button is rebound here; the close button keeps whatever
                    // listener it already had.
                    WebDialog.this.bindRetry();
                }

                super.onPageFinished(view, url);
            }
        });
        // Passes this dialog as the WebErrorListener, so load failures arrive in onError.
        webView.loadUrlWithInterceptors(url, this, getExtraHandlers());
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Looks up the inner native view inside the AlWebView and destroys it once the dialog has
        // detached.
        WebView web = webView.findViewById(ResourceHelper.getId("m4399_native_webview"));
        if (web != null) {
            web.destroy();
        }
    }

    protected UrlInterceptor[] getExtraHandlers() {
        return new UrlInterceptor[0];
    }

    /**
     * Looks the web view up itself, so subclasses can call this before bindBody has set the field.
     */
    protected void addJsInterface(Object obj, String name) {
        webView = findViewById(ResourceHelper.getId("m4399_webview_parent"));
        webView.addJsInterface(obj, name);
    }

    protected void close() {
        dismiss();
    }

    /**
     * In this class it is reached only from the error view's click, so errorView is already
     * inflated.
     */
    protected void retry() {
        webView.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
        webView.loadUrlAndClearHistory(url);
    }

    private void bindRetry() {
        // Return button closes the dialog.
        navBar.setReturnListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        close();
                    }
                });
    }

    /**
     * There are no action buttons here, so content binding only sizes the window.
     */
    @Override
    protected void bindContent() {
        applyWidth();
    }
}

/*
 * Opens a web page through the HTML fragment builder against a local game server, then checks the
 * hosting activity's navigation bar and error view. The builder starts an activity from the game
 * activity, and the test builds that activity from the recorded intent. It drives the WebView
 * through its Robolectric shadow, calling the WebViewClient callbacks by hand because no real page
 * runs. The request and error helpers at the end let a test mark a failure as either the main page
 * or one of its resources.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.Collections;
import java.util.Map;

import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.ViewInflater;
import cn.m4399.operate.component.OperateActivity;
import gameserver.GameServer;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class HtmlFragmentTest {

    private Activity game;
    private String pageUrl;

    @Before
    public void setUp() {
        // The inflater gets a fullscreen theme with no title bar before any page is built.
        ViewInflater.install(new ViewInflater.Builder(RuntimeEnvironment.getApplication())
                .setThemeRes(android.R.style.Theme_Black_NoTitleBar_Fullscreen));
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // setUp runs before each test, so the server is started per test; its base address plus
        // this path and title query is the URL the page must load.
        pageUrl = GameServer.start() + "/m4399/page.html?title=Notice";
    }

    /**
     * Opens the page as the SDK does and starts the activity the builder asked for.
     */
    private OperateActivity open(String url) {
        // The builder both configures the fragment and starts OperateActivity from the game
        // activity; the test only catches that start.
        HtmlFragment.newBuilder()
                .setFragment(HtmlFragment.class)
                .setTitle("Notice")
                .setUrl(url)
                .setNavigation(0)
                .start(game, OperateActivity.class);
        // The started intent must name OperateActivity; the test then creates that activity with
        // the same extras.
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(OperateActivity.class.getName(), intent.getComponent().getClassName());
        OperateActivity activity = Robolectric.buildActivity(OperateActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static WebView webView(Activity activity) {
        return activity.findViewById(ResourceHelper.getId("m4399_native_webview"));
    }

    private static View view(Activity activity, String id) {
        return activity.findViewById(ResourceHelper.getId(id));
    }

    @Test
    public void pageLoadsWithTitleAndReturnAndCloseLeave() {
        OperateActivity activity = open(pageUrl);
        WebView web = webView(activity);
        ShadowWebView shadow = shadowOf(web);
        // The page URL is loaded unchanged, title query included.
        assertEquals(pageUrl, shadow.getLastLoadedUrl());
        WebViewClient client = shadow.getWebViewClient();
        // The shadow never calls page callbacks itself, so start and finish are called on the
        // client the fragment installed.
        client.onPageStarted(web, pageUrl, null);
        client.onPageFinished(web, pageUrl);
        assertEquals("Notice", ((TextView) view(activity, "m4399_nav_title")).getText().toString());

        // A link to a second page: return steps back in history, close leaves.
        web.loadUrl(pageUrl + "?next=1");
        // The shadow reports no history unless told, so canGoBack is set to send return down the
        // go-back path.
        shadow.setCanGoBack(true);
        client.onPageStarted(web, pageUrl + "?next=1", null);
        client.onPageFinished(web, pageUrl + "?next=1");
        view(activity, "m4399_nav_return").performClick();
        // Return went back once in history and left the activity open, with the close button still
        // visible.
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        assertEquals(View.VISIBLE, view(activity, "m4399_nav_close").getVisibility());
        // Close finishes the activity even when there is history to go back to.
        view(activity, "m4399_nav_close").performClick();
        assertTrue(activity.isFinishing());

        // On the entry page, return leaves.
        OperateActivity second = open(pageUrl);
        WebView web2 = webView(second);
        // No history is set on this second page, so return finishes the activity instead of going
        // back.
        shadowOf(web2).getWebViewClient().onPageFinished(web2, pageUrl);
        view(second, "m4399_nav_return").performClick();
        assertTrue(second.isFinishing());
    }

    @Test
    public void failedLoadShowsErrorViewAndRetryReloads() {
        OperateActivity activity = open(pageUrl);
        final WebView web = webView(activity);
        ShadowWebView shadow = shadowOf(web);
        // A failure on the main page replaces it with the error view and hides the WebView
        // container.
        shadow.getWebViewClient().onReceivedError(web, request(pageUrl, true), error("net::ERR_CONNECTION_REFUSED"));

        View error = view(activity, "m4399_webview_error_view_container");
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(View.GONE, view(activity, "m4399_webview_parent").getVisibility());

        // Clicking the error view hides it, shows the WebView again and reloads, so the last
        // loaded URL is again the page URL.
        error.performClick();
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(View.VISIBLE, view(activity, "m4399_webview_parent").getVisibility());
        assertEquals(pageUrl, shadow.getLastLoadedUrl());
    }

    @Test
    public void failedSubResourceKeepsPageShown() {
        OperateActivity activity = open(pageUrl);
        WebView web = webView(activity);
        ShadowWebView shadow = shadowOf(web);
        WebViewClient client = shadow.getWebViewClient();
        client.onPageStarted(web, pageUrl, null);
        // Makes a same-origin image URL by replacing the path and dropping the query.
        String image = Uri.parse(pageUrl).buildUpon().path("/m4399/logo.png").clearQuery().build().toString();
        // This failure is for a resource, not the main frame, so the page has to stay shown.
        client.onReceivedError(web, request(image, false), error("net::ERR_CONNECTION_REFUSED"));
        client.onPageFinished(web, pageUrl);

        View error = view(activity, "m4399_webview_error_view_container");
        // The error view may never have been inflated, so either null or not shown passes.
        assertTrue(error == null || !error.isShown());
        assertEquals(View.VISIBLE, view(activity, "m4399_webview_parent").getVisibility());
        // No reload happened: the last loaded URL is still the first page.
        assertEquals(pageUrl, shadow.getLastLoadedUrl());
    }

    /**
     * Only the URL and the main-frame flag vary; the other parts are fixed values for a plain GET
     * with no headers.
     */
    private static WebResourceRequest request(final String url, final boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return mainFrame;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }

    /**
     * A connection-failure error carrying the given description.
     */
    private static WebResourceError error(final String description) {
        return new WebResourceError() {
            public int getErrorCode() {
                return WebViewClient.ERROR_CONNECT;
            }

            public CharSequence getDescription() {
                return description;
            }
        };
    }
}

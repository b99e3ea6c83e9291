/*
 * Opens a web page either in a SupportFragment dialog over the current activity or as this
 * fragment in a new OperateActivity. The choice depends on whether the requested orientation
 * differs from the game's configured one. Both public entry points first set the static landscape
 * flag, which openWebPage reads to choose the route and initViews reads to lock the orientation.
 * onDestroy then restores the configured orientation.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import app.ui.AbsDialog;
import app.ui.HtmlFragment;
import cn.m4399.operate.OperateCore;
import cn.m4399.operate.UrlInterceptor;
import cn.m4399.operate.component.OperateActivity;
import dialog.SupportFragment;
import dialog.TranslucentFragment;

public class LandscapeWebPage extends TranslucentFragment {

    /**
     * Written by each entry point just before openWebPage; the fragment instance reads it later in
     * initViews.
     */
    private static boolean landscape;

    private static void openWebPage(Activity activity, String title, String url) {
        boolean followGame = OperateCore.getInstance().getConfig().isLandscape();
        // The condition amounts to followGame != landscape: an orientation unlike the game's goes
        // to the dialog, and a matching one goes to the activity-hosted fragment.
        if ((followGame && !landscape) || (!followGame && landscape)) {
            SupportFragment fragment =
                    new SupportFragment(
                            activity, url,
                            new AbsDialog.DialogBuilder().setTitle(title));
            fragment.show();
        } else {
            HtmlFragment.newBuilder()
                    .setFragment(LandscapeWebPage.class)
                    .setUrl(url)
                    .setTitle(title)
                    .start(activity, OperateActivity.class);
        }
    }

    public static void openWithOrientation(Activity activity,
                                           String title, String url, String screenOrientation) {
        if ("follow_game".equals(screenOrientation)) {
            // "follow_game" stores the opposite of the game's orientation, so the flag always
            // differs from followGame and this value always takes the SupportFragment route.
            landscape = !OperateCore.getInstance().getConfig().isLandscape();
        } else {
            // Any value other than "horizontal", including null, means portrait.
            landscape = "horizontal".equals(screenOrientation);
        }
        openWebPage(activity, title, url);
    }

    private static String landscapeParam(@NonNull String oriParam) {
        // Example: oriParam "ori" gives "&ori=landscape".
        return "&" + oriParam + "=landscape";
    }

    /**
     * @param activity   Host activity
     * @param title      Page title
     * @param fullUrl    Full url address
     * @param oriParam   Identifier for horizontal mode
     */
    public static void openLandscapeUrl(
            Activity activity, CharSequence title, String fullUrl, String oriParam) {
        // Example: with oriParam "ori", a URL ending "?a=1&ori=landscape" sets landscape to true
        // and opens the URL ending "?a=1".
        landscape = fullUrl.contains(landscapeParam(oriParam));
        // Translate to normal mode
        fullUrl = fullUrl.replace(landscapeParam(oriParam), "");
        openWebPage(activity, (String) title, fullUrl);
    }

    @Override
    protected void initViews() {
        super.initViews();
        if (landscape) {
            setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onDestroy() {
        // Set before super.onDestroy so the host activity returns to the orientation from the
        // game's config.
        setScreenOrientation(OperateCore.getInstance().getConfig().getScreenOrientation());
        super.onDestroy();
    }

    /**
     * Only links of the m4399:// scheme are matched; page loading is never overridden.
     *
     * @return a single interceptor for the m4399:// scheme.
     */
    @Override
    protected UrlInterceptor[] createPlugins() {
        return new UrlInterceptor[] {
            new UrlInterceptor() {
                @Override
                public boolean matches(String url) {
                    return url.startsWith("m4399://");
                }

                @Override
                public boolean overrideUrlLoading(WebView webView, String url) {
                    return false;
                }
            }
        };
    }
}

/*
 * Shows a user-center web page in a dialog with a navigation bar titled by the section name; its
 * return button acts as back and its single text tool acts as an outside click. For sections other
 * than the information center, and only when the external router action is available, an extra URL
 * interceptor sends game-page links with a positive numeric id to GameBoxLauncher. On dismiss it
 * also destroys the embedded native web view if one is found.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import app.ui.NavigationBar;
import cn.m4399.operate.ActivityUtils;
import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.UrlInterceptor;

public class InformationCenterDialog extends UserCenterPageDialog {
    /**
     * Compared with the localized information-center string to decide on software layering and on
     * whether extra URL handlers are installed.
     */
    private final String sectionName;

    public InformationCenterDialog(@NonNull Activity act, String sectionName, String url) {
        super(act, false, url, 0);
        this.sectionName = sectionName;
    }

    @Override
    public void dismiss() {
        super.dismiss();

        // Looked up inside the inherited webView after super.dismiss; a null result means that
        // child is absent, so nothing is destroyed.
        WebView websiteWebView = webView.findViewById(
                ResourceHelper.viewId("m4399_native_webview"));

        if (websiteWebView != null) {
            websiteWebView.destroy();
        }
    }

    @Override
    protected void bindBody() {
        super.bindBody();
        View container = findViewById(ResourceHelper.viewId("m4399_ope_id_ll_container"));
        if (sectionName.equals(ResourceHelper.getString(
                ResourceHelper.stringId("m4399_ope_uc_information_center")))) {
            // Software rendering is applied only to the information-center section's container.
            container.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        new NavigationBar(container)
                .setTitle(sectionName)
                .setReturnListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onBackPressed();
                            }
                        })
                .addTool(
                        ResourceHelper.layoutId("m4399_ope_extension_nav_tools_single_text"),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                onOutsideClick();
                            }
                        });
    }

    @Override
    protected UrlInterceptor[] getExtraHandlers() {
        if (sectionName.equals(
                ResourceHelper.getString(ResourceHelper.stringId("m4399_ope_uc_information_center")))) {
            // The information-center section gets no extra handlers at all.
            return null;
        }

        if (!GameBoxLauncher.isActionAvailable("com.m4399.gamecenter.action.ROUTER")) {
            return null;
        }

        return new UrlInterceptor[] {
                new UrlInterceptor() {
                    @Override
                    public boolean matches(String url) {
                        boolean supported = ActivityUtils.isGameBoxInstalled();
                        boolean handled = false;
                        // Both the installation check and the address fragment must hold before
                        // the id is examined.
                        if (supported && TextUtils.indexOf(url, "http://game.example/mobile") != -1) {
                            // Example: a path ending in "/123.html" gives "123", which is all
                            // digits and above 0, so the link is handled; "0.html" or "abc.html"
                            // is left to the web view.
                            String gid = Uri.parse(url).getLastPathSegment().replace(".html", "");
                            if (TextUtils.isDigitsOnly(gid) && Integer.parseInt(gid) > 0) {
                                handled = true;
                            }
                        }
                        return handled;
                    }

                    @Override
                    public boolean overrideUrlLoading(WebView webView, String url) {
                        // The id is derived exactly as in matches, which has already accepted it.
                        String gid =
                                Uri.parse(url)
                                        .getLastPathSegment()
                                        .replace(".html", "");

                        new GameBoxLauncher().withExternalTrace(ResourceHelper.stringId("m4399_ope_game_box_from_index"))
                                .withGameActivity(Integer.parseInt(gid))
                                .dispatch(getOwnerActivity());
                        return false;
                    }
                }
        };
    }

}

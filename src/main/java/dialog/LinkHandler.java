/*
 * Turns a clicked url string into an in-app action chosen by its prefix. handleUrl sends
 * "customonclick:" urls back through the callback and passes all others to handleJump, which tests
 * prefixes top to bottom and runs the first match. Several branches read extra values such as a
 * title, tool id or orientation from markers like "&title=" inside the url and strip them before
 * opening. Any url with no known prefix opens in an inner web page.
 */
package dialog;

import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;

import app.ui.HtmlFragment;
import cn.m4399.operate.BubbleBuilder;
import cn.m4399.operate.Callback;
import cn.m4399.operate.Device;
import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.TextHelper;
import cn.m4399.operate.UiHelper;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.extension.ics.CustomerServiceFragment54;
import cn.m4399.operate.extension.ics.QuestionInputFragment;
import cn.m4399.operate.extension.person.BindIdCardFragment;
import cn.m4399.operate.provider.DeviceManager;
import model.Result;

/**
 * Dispatches a clicked url to the matching page.
 */
public class LinkHandler {
    /**
     * The callback is invoked only for the custom-click prefix; for every other url it is never
     * called.
     */
    public static void handleUrl(Activity activity,
                                 BubbleBuilder bubble,
                                 String url,
                                 Callback<Void> callback) {
        // SDK: custom on click
        if (url.startsWith("customonclick:")) {
            callback.onResult(new Result<>(Result.CUSTOM_ON_CLICK));
        } else {
            handleJump(activity, bubble, url);
        }
    }

    /**
     * The second parameter is not read. Branch order decides the action, as each prefix is tested
     * only after all earlier ones fail.
     */
    public static void handleJump(Activity activity,
                                  Object useless,
                                  String url) {
        // Copy to clipboard
        if (url.startsWith("copy:")) {
            // replace removes every "copy:" in the text, not just the prefix, e.g. "copy:abc"
            // copies "abc".
            TextHelper.copyToClipboard(url.replace("copy:", ""));
            UiHelper.showToast(ResourceHelper.getStringId("m4399_ope_auth_copy_success"));
        }
        // Feedback
        else if (url.startsWith("jump-to-feedback")) {
            OperateHomeFragment.openComplaintPage(activity, url.contains("fullscreen"));
        }
        // Customer service
        else if (url.startsWith("jump-to-server:") || url.startsWith("jump-to-54-server:")) {
            // The old "jump-to-server:" prefix always opens QuestionInputFragment; the "54" prefix
            // uses CustomerServiceFragment54 only on Android 6.0 and above.
            boolean compatible = url.startsWith("jump-to-server:");
            // 标题
            String title = ResourceHelper.getString(
                    ResourceHelper.getStringId("m4399_ope_index_customer_service_web_title"));
            // url
            String _url = url.replace((compatible ? "jump-to-server:" : "jump-to-54-server:"), "");
            if (url.contains("&title=")) {
                // Title is the text after "&title=" up to the next "&". E.g.
                // "jump-to-server:page?a=1&title=Help&b=2" gives title "Help" and url
                // "page?a=1&b=2"; for the "54" prefix the marker stays in the url.
                title = url.substring(url.indexOf("&title=")).replace("&title=", "");
                if (title.indexOf("&") >= 0) {
                    title = title.substring(0, title.indexOf("&"));
                }
                if (compatible) {
                    _url = _url.replace("&title=" + title, "");
                }
            }

            Class clazz;
            // 54 server on Android 6.0 and above
            if (!compatible && Device.sdkInt >= Build.VERSION_CODES.M) {
                clazz = CustomerServiceFragment54.class;
            } else {
                clazz = QuestionInputFragment.class;
            }
            CustomerServiceLauncher.newServiceBuilder()
                    .setFragment(clazz)
                    .setTitle(title)
                    .setUrl(_url)
                    .start(activity, OperateActivity.class);
        } else if (url.startsWith("jump-to-circle")) {
            new GameBoxLauncher()
                    .withExternalTrace(ResourceHelper.getStringId("m4399_ope_game_box_from_a_label"))
                    .withGameForum()
                    .dispatch(activity);
        } else if (url.startsWith("jump-to-strategy")) {
            new GameBoxLauncher()
                    .withExternalTrace(ResourceHelper.getStringId("m4399_ope_game_box_from_a_label"))
                    .withStrategy()
                    .dispatch(activity);
        } else if (url.startsWith("jump-to-dynamic")) {
            new GameBoxLauncher()
                    .withExternalTrace(ResourceHelper.getStringId("m4399_ope_game_box_from_a_label"))
                    .withZoneTopic()
                    .dispatch(activity);
        } else if (url.startsWith("jump-to-gift")) {
            new GameBoxLauncher()
                    .withExternalTrace(ResourceHelper.getStringId("m4399_ope_game_box_from_a_label"))
                    .withGift(DeviceManager.getInstance().getConfig().gameBox.giftId)
                    .dispatch(activity);
        } else if (url.startsWith("jump-to-website")) {
            new GameBoxLauncher()
                    .withExternalTrace(ResourceHelper.getStringId("m4399_ope_game_box_from_a_label"))
                    .withGameBoxHome()
                    .dispatch(activity);
        } else if (url.startsWith("jump-to-post-detail:")) {
            String data = url.replace("jump-to-post-detail:", "");
            // The text after the prefix is parsed as an int post id; the forum id comes from the
            // game-box config.
            String postId = data;
            int fromWhere = ResourceHelper.getStringId("m4399_ope_game_box_from_a_label");
            new GameBoxLauncher()
                    .withExternalTrace(fromWhere)
                    .withPost(Integer.parseInt(postId),
                            DeviceManager.getInstance().getConfig().gameBox.forumId,
                            "extra_a_label_click")
                    .dispatch(activity);
        } else if (url.startsWith("jump-to-post-coupon:")) {
            String couponId = url.replace("jump-to-post-coupon:", "");
            int fromWhere = ResourceHelper.getStringId("m4399_ope_game_box_from_a_label");
            new GameBoxLauncher()
                    .withExternalTrace(fromWhere)
                    .withCoupon(couponId)
                    .dispatch(activity);
        } else if (url.startsWith("jump-to-game-box-activies:")) {
            String activityUrl = url.replace("jump-to-game-box-activies:", "");
            Uri uri = Uri.parse(activityUrl);
            // Activity id comes from the last path segment without ".html", e.g. ".../12.html"
            // gives 12.
            int activityId = Integer.parseInt(uri.getLastPathSegment().replace(".html", ""));
            int fromWhere = ResourceHelper.getStringId("m4399_ope_game_box_from_a_label");
            new GameBoxLauncher()
                    .withExternalTrace(fromWhere)
                    .withActivity(activityId, activityUrl)
                    .dispatch(activity);
        } else if (url.startsWith("jump-to-game-box-tool:")) {
            // Any parsing failure in this branch is caught and printed, so nothing is opened for a
            // malformed tool link.
            try {
                String tempUrl = url.replace("jump-to-game-box-tool:", "");
                String htmlUrl = tempUrl;
                String webviewId = "-1";
                String title = null;
                if (url.contains("&game-box-tool-id=")) {
                    htmlUrl = tempUrl.substring(0, tempUrl.indexOf("&game-box-tool-id="));
                    // 18 is the length of "&game-box-tool-id=". E.g. tempUrl
                    // "page&game-box-tool-id=5&game-box-tool-title=Map" gives htmlUrl "page" and
                    // id "5"; without the id marker the id stays "-1".
                    webviewId = tempUrl.substring(tempUrl.indexOf("&game-box-tool-id=") + 18);
                    if (webviewId.contains("&")) {
                        webviewId = webviewId.substring(0, webviewId.indexOf("&"));
                    }
                } else if (url.contains("&game-box-tool-title=")) {
                    htmlUrl = tempUrl.substring(0, tempUrl.indexOf("&game-box-tool-title="));
                }

                if (url.contains("&game-box-tool-title=")) {
                    // 21 is the length of "&game-box-tool-title="; the title is all text after it,
                    // so in the example above it is "Map".
                    title = tempUrl.substring(tempUrl.indexOf("&game-box-tool-title=") + 21);
                }

                int fromWhere = ResourceHelper.getStringId("m4399_ope_game_box_from_a_label");
                new GameBoxLauncher()
                        .withExternalTrace(fromWhere)
                        .withTitle(title)
                        .withHtmlUrl(htmlUrl)
                        .withWebview(Integer.parseInt(webviewId), title, htmlUrl)
                        .dispatch(activity);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (url.startsWith("jump-to-auth-H5:")) {
            String authUrl = url.replace("jump-to-auth-H5:", "");
            String authTitle = null;
            int orientation = SCREEN_ORIENTATION_UNSPECIFIED;

            // Orientation: landscape/portrait
            if (authUrl.contains("&bindIdCardFragmentOrientation=landscape")) {
                authUrl = authUrl.replace("&bindIdCardFragmentOrientation=landscape", "");
                orientation = SCREEN_ORIENTATION_LANDSCAPE;
            } else if (authUrl.contains("&bindIdCardFragmentOrientation=portrait")) {
                authUrl = authUrl.replace("&bindIdCardFragmentOrientation=portrait", "");
                orientation = SCREEN_ORIENTATION_PORTRAIT;
            }
            // Title
            if (authUrl.contains("&jump-to-auth-H5-title=")) {
                // The title is all text after its marker; both the marker and the title text are
                // then removed from the url.
                authTitle = authUrl.substring(authUrl.indexOf("&jump-to-auth-H5-title="));
                authTitle = authTitle.replace("&jump-to-auth-H5-title=", "");
                authUrl = authUrl.replace("&jump-to-auth-H5-title=", "").replace(authTitle, "");
            }

            BindIdCardFragment.open(activity, true, orientation, authTitle, authUrl,
                    new Callback<Void>() {
                        @Override
                        public void onResult(Result<Void> result) {

                        }
                    });
        } else {
            String urlTitle = null;
            // The custom title is all text after its marker; a title switches the page to
            // landscape and the marker plus title are stripped from the url, while no title keeps
            // portrait and the url unchanged.
            if (url.contains("&android-custom-title=")) {
                urlTitle = url.substring(url.indexOf("&android-custom-title="))
                        .replace("&android-custom-title=", "");
            }
            // Open the url in an inner web page
            HtmlFragment.newBuilder()
                            .setFragment(TranslucentFragment.class)
                            .setOrientation(urlTitle == null ?
                                    SCREEN_ORIENTATION_PORTRAIT : SCREEN_ORIENTATION_LANDSCAPE)
                            .setTitle(urlTitle)
                            .setUrl(urlTitle == null ?
                                    url : url.replace("&android-custom-title=" + urlTitle, ""))
                            .start(activity, OperateActivity.class);
        }
    }
}

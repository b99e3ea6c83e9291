/*
 * Plays one video full screen through a generated HTML5 page in a WebView, with controls and
 * autoplay, and closes on the back key or the back button. pauseVideo and resumeVideo forward to
 * the WebView's onPause and onResume. They do nothing before setupContent has created the WebView.
 */
package dialog;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

public class VideoDialog extends FullscreenDialog {
    private final String videoUrl;
    /**
     * Public, and null until setupContent runs.
     */
    public WebView webView;

    public VideoDialog(@NonNull Context context, @NonNull String videoUrl) {
        super(context);
        this.videoUrl = videoUrl;
    }

    @Override
    protected void setupContent(@NonNull FrameLayout container) {
        // Overrides the non-cancelable setting from FullscreenDialog so the back key also
        // dismisses.
        setCancelable(true);

        webView = new WebView(container.getContext());
        // Lets the autoplay attribute start playback without a tap.
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);

        // With no base URL there is nothing to resolve against, so videoUrl has to be absolute.
        webView.loadDataWithBaseURL(null, buildVideoHtml(videoUrl), null, null, null);
        container.addView(webView);
    }

    public void pauseVideo() {
        if (webView != null) {
            webView.onPause();
        }
    }

    public void resumeVideo() {
        if (webView != null) {
            webView.onResume();
        }
    }

    @NonNull
    private String buildVideoHtml(@NonNull String videoUrl) {
        // htmlEncode escapes quotes and angle brackets so the URL stays inside the src attribute;
        // a null URL becomes the text "null". The video is centered vertically and fitted to the
        // screen width without losing its aspect ratio.
        return "<!DOCTYPE html>\n" +
                "<html lang=\"en\">\n" +
                "<head>\n" +
                "    <meta charset=\"UTF-8\">\n" +
                "    <meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\">\n" +
                "    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">\n" +
                "    <title>fullscreen video</title>\n" +
                "    <style type=\"text/css\">\n" +
                "        html {\n" +
                "            height: 100%;\n" +
                "        }\n" +
                "\n" +
                "        body {\n" +
                "            height: 100%;\n" +
                "            margin: 0;\n" +
                "            background-color: black;\n" +
                "        }\n" +
                "\n" +
                "        .container {\n" +
                "            height: 100%;\n" +
                "            display: flex;\n" +
                "            align-items: center;\n" +
                "        }\n" +
                "\n" +
                "        .video {\n" +
                "            max-height: 100%;\n" +
                "            width: 100%;\n" +
                "            object-fit: contain;\n" +
                "        }\n" +
                "    </style>\n" +
                "</head>\n" +
                "\n" +
                "<body>\n" +
                "    <div class=\"container\">\n" +
                "        <video class=\"video\" controls autoplay src=\"" + TextUtils.htmlEncode(String.valueOf(videoUrl)) + "\"></video>\n" +
                "    </div>\n" +
                "</body>\n" +
                "\n" +
                "</html>";
    }

    @Override
    protected void onCloseRequested() {
        // Dismisses the dialog when the back button is pressed.
        dismiss();
    }
}

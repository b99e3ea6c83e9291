/*
 * Shows one image centered on a black background in a WebView that fills the dialog, and closes on
 * any tap or on the back button. The image URL is HTML-escaped into a generated page. That page is
 * loaded against the optional base URL, so relative image paths can resolve.
 */
package dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class ImageDialog extends FullscreenDialog {
    private final String imageUrl;
    private final String baseUrl;

    public ImageDialog(@NonNull Context context, @Nullable String baseUrl, @NonNull String imageUrl) {
        super(context);
        this.baseUrl = baseUrl;
        this.imageUrl = imageUrl;
    }

    @Override
    protected void setupContent(@NonNull FrameLayout container) {
        // Overrides the non-cancelable setting from FullscreenDialog so the system back key also
        // dismisses.
        setCancelable(true);

        // Every touch is consumed by returning true, so the page never scrolls or zooms. The
        // dialog is dismissed when the finger lifts.
        WebView webView = new WebView(container.getContext()) {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    dismiss();
                }

                return true;
            }
        };

        // A null MIME type makes WebView treat the data as text/html.
        webView.loadDataWithBaseURL(baseUrl, buildImageHtml(imageUrl), null, null, null);
        container.addView(webView);
    }

    @NonNull
    private String buildImageHtml(@NonNull String imageUrl) {
        // htmlEncode escapes quotes and angle brackets so the URL cannot end the src attribute
        // early; String.valueOf turns a null URL into the text "null". The flex container centers
        // the image vertically, and object-fit keeps its aspect ratio within the screen.
        return "<!DOCTYPE html>\n" +
                "<html lang=\"en\">\n" +
                "\n" +
                "<head>\n" +
                "    <meta charset=\"UTF-8\">\n" +
                "    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">\n" +
                "    <title>fullscreen img</title>\n" +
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
                "        .image {\n" +
                "            max-height: 100%;\n" +
                "            width: 100%;\n" +
                "            object-fit: contain;\n" +
                "        }\n" +
                "    </style>\n" +
                "</head>\n" +
                "\n" +
                "<body>\n" +
                "    <div class=\"container\">\n" +
                "        <img class=\"image\" src=\"" + TextUtils.htmlEncode(String.valueOf(imageUrl)) + "\" />\n" +
                "    </div>\n" +
                "</body>\n" +
                "\n" +
                "</html>";
    }

    @Override
    protected void onCloseRequested() {
        dismiss();
    }
}

/*
 * Shows the images queued in PopupQueue one at a time in a web dialog, always using the head item.
 * A gif goes into the embedded WebView as a small HTML page, and a png from PopupQueue.cache goes
 * into an ImageView. Any other file, or a missing one, is skipped. Tapping an image runs the
 * item's configured action and reports a click; closing also reports. A close, a skipped file, or
 * a focus loss after a tap drops the head item and shows the next. With one item left, the queue
 * is cleared and the dialog is dismissed. The queue must be non-empty when the body binds.
 */
package cn.m4399.operate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import java.io.File;

import org.json.JSONObject;

import app.ui.AbsDialog;
import app.ui.WebDialog;

class ImagePopupDialog extends WebDialog {
    private boolean touched;

    public ImagePopupDialog(@NonNull Activity activity, String url, int orientation,
                            AbsDialog.DialogBuilder builder) {
        super(activity, url, orientation, builder);
        setOwnerActivity(activity);
    }

    /**
     * Tracks the head item's id with the action code. If the queue is empty, get(0) throws, the
     * exception is caught, and "{}" is tracked instead.
     */
    private void reportAction(int actionCode) {
        JSONObject config = new JSONObject();
        try {
            config.put("id", PopupQueue.items.get(0).id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ClickTrace.track(actionCode, config.toString());
    }

    private void showImage(String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        // The gif branch needs a file that exists and is non-empty; a zero-length gif falls
        // through to the png check and is then skipped.
        if (path.endsWith("gif") && new File(path).exists() && new File(path).length() > 0) {
            webView.setVisibility(View.VISIBLE);
            webView.reset();
            webView.findViewById(ResourceHelper.getIdRes("m4399_smooth_progress_bar")).setVisibility(View.GONE);
            ((WebView) webView.findViewById(ResourceHelper.getIdRes("m4399_native_webview")))
                    .loadDataWithBaseURL(null, buildHtml("file://" + path), null, null, null);
            findViewById(ResourceHelper.getIdRes("m4399_ope_special_shaped_iv_pic")).setVisibility(View.GONE);
            setupImageActions(ResourceHelper.getIdRes("m4399_native_webview"));
        } else {
            // The cache is consulted twice, once to test and once to display, so both calls must
            // return the bitmap.
            if (path.endsWith("png") && PopupQueue.cache.load(path) != null) {
                webView.setVisibility(View.GONE);
                ImageView image = (ImageView) findViewById(ResourceHelper.getIdRes("m4399_ope_special_shaped_iv_pic"));
                image.setVisibility(View.VISIBLE);
                image.setImageBitmap(PopupQueue.cache.load(path));
                setupImageActions(ResourceHelper.getIdRes("m4399_ope_special_shaped_iv_pic"));
            } else {
                // Unusable items advance the queue, and showNextImage calls back into showImage,
                // so several bad items are skipped in one pass.
                showNextImage();
            }
        }
    }

    private void showNextImage() {
        touched = false;
        // The head is removed only while another item follows. The last item is not removed
        // singly; the whole list is cleared and the dialog dismissed.
        if (PopupQueue.items.size() > 1) {
            PopupQueue.items.remove(0);
            showImage(PopupQueue.items.get(0).imagePath);
        } else {
            PopupQueue.items.clear();

            // Dismissal is posted to the main looper, so it runs after the current click, touch or
            // focus callback returns.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            });
        }
    }

    private void setupImageActions(int sourceId) {
        setVisibleOrInvisible(ResourceHelper.getIdRes("m4399_ope_special_shaped_iv_close"), true);

        setOnClick(ResourceHelper.getIdRes("m4399_ope_special_shaped_iv_close"), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reportAction(71);
                showNextImage();
            }
        });

        // Acts on ACTION_DOWN only and returns false, so the view still receives the rest of the
        // gesture.
        findViewById(sourceId).setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    // An empty queue here leads showNextImage to clear it and dismiss the dialog.
                    if (PopupQueue.items.size() == 0) {
                        showNextImage();
                        return false;
                    }
                    ActionDispatcher.Action action = new ActionDispatcher.Action();
                    action.parse(PopupQueue.items.get(0).config);
                    ActionDispatcher.perform(getOwnerActivity(), action);
                    if (ActivityUtils.isLandscape()) {
                        reportAction(69);
                    } else {
                        reportAction(70);
                    }
                    // Marks the tap so that the next loss of window focus, for example when the
                    // action opens another screen, advances to the following image.
                    touched = true;

                }
                return false;
            }
        });
    }

    @Override
    protected void bindBody() {
        super.bindBody();
        // Requires at least one queued item; an empty queue throws here.
        showImage(PopupQueue.items.get(0).imagePath);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // showNextImage resets touched, so one tap advances at most one image on focus loss.
        if (!hasFocus && touched) {
            showNextImage();
        }
    }

    private String buildHtml(String imgSrc) {
        // The image is stretched to 100% width and height of the page, ignoring its aspect ratio.
        return "<!DOCTYPE html>" +
                "<html>" +
                "<head>" +
                "    <meta charset=\"UTF-8\">" +
                "    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">" +
                "    <title>img</title>" +
                "</head>" +
                "<body>" +
                "    <img src=\"" + imgSrc + "\" style=\"width: 100%;height: 100%;\"/>" +
                "</body>" +
                "</html>";
    }

    public void onEvent(String name, String data) {
    }
}

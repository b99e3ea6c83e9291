/*
 * Hosts an image captcha answered by tapping points: a loading placeholder shows until showCaptcha
 * scales and rounds the image into a ClickVerifyView, whose selected points are then forwarded to
 * a ClickVerifyListener. A bar text shows the tip, or success or failure styling, and clicks on
 * the refresh control are reported as onRefresh(true). startCountdown hides the refresh control
 * for a three-second countdown and shows it again when the timer finishes or stopCountdown runs.
 * The constructor calls resetCaptcha, so the layout starts in the loading state.
 */
package cn.m4399.operate.account.verify;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.Callback;
import cn.m4399.operate.ResourceHelper;

import java.util.List;

import model.Result;

public class ClickVerifyLayout extends RelativeLayout implements View.OnClickListener, ClickVerifyView.PointsListener {
    private final View loadingPlaceholder;
    private final LoadingView refreshView;
    private final ClickVerifyView captchaView;
    private final TextView countdownText;
    private final TextView barText;
    private ClickVerifyListener listener;
    /**
     * Ticks every second for 3 seconds; each tick shows the whole seconds left, truncated by
     * integer division.
     */
    private final CountDownTimer countdownTimer = new CountDownTimer(3000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            String countdown = String.valueOf(millisUntilFinished / 1000);
            countdownText.setText(countdown);
        }

        @Override
        public void onFinish() {
            countdownText.setVisibility(View.GONE);
            refreshView.setVisibility(View.VISIBLE);
        }
    };

    public ClickVerifyLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ClickVerifyLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Inflating with this as parent attaches the layout's children directly, so the lookups
        // below search that tree.
        View root = LayoutInflater.from(getContext()).inflate(ResourceHelper.layout("m4399_ope_verify_click_layout"), this);

        loadingPlaceholder = root.findViewById(ResourceHelper.id("m4399_click_captcha_loading_view"));
        refreshView = (LoadingView) root.findViewById(ResourceHelper.id("m4399_seek_captcha_refresh_progress"));
        captchaView = (ClickVerifyView) root.findViewById(ResourceHelper.id("m4399_click_captcha_view"));
        countdownText = (TextView) root.findViewById(ResourceHelper.id("m4399_seek_captcha_refresh_countdown"));
        barText = (TextView) root.findViewById(ResourceHelper.id("m4399_click_captcha_bar"));

        captchaView.setListener(this);
        refreshView.setOnClickListener(this);

        // Load the captcha title text
        LabelIndexApi.fetchTips("sdk_captcha_captcha", new Callback<String>() {
            // The fetched tip is written into the title view whenever the callback returns.
            @Override
            public void onResult(Result<String> result) {
                ((TextView) root.findViewById(ResourceHelper.id("m4399_seek_captcha_title")))
                        .setText(result.data());
            }
        });

        resetCaptcha();
    }

    public void showFailure() {
        barText.setText(ResourceHelper.string("m4399_ope_verify_failed"));
        // -1 is the ARGB colour 0xFFFFFFFF, opaque white text on the fail background.
        barText.setTextColor(-1);
        barText.setBackgroundResource(ResourceHelper.drawable("m4399_ope_click_catpcha_text_bar_fail_bg"));
    }

    public void showCaptcha(Bitmap bitmap, String titleTip) {
        loadingPlaceholder.setVisibility(INVISIBLE);
        // The captcha view was hidden with INVISIBLE, not GONE, so it stays in layout and, once
        // laid out, getHeight gives the target height for scaling the image.
        captchaView.setVisibility(View.VISIBLE);

        barText.setText(titleTip);
        barText.setTextColor(getResources().getColor(ResourceHelper.color("m4399_ope_color_a3000000")));
        barText.setBackgroundResource(ResourceHelper.drawable("m4399_ope_shape_r4_gray"));

        // Resize background and corner for blocks.
        Bitmap bg = BitmapUtils.scaleToHeight(bitmap, captchaView.getHeight());
        // Corners are rounded with a 5 dp radius after scaling, so the radius applies to the final
        // pixel size.
        bg = BitmapUtils.roundCorners(bg, ResourceHelper.dpToPx(5.0F));

        // Draw click blocks.
        captchaView.setImageBitmap(bg);

        // Start gesture of click
        captchaView.clearPoints();
    }

    public void resetCaptcha() {
        loadingPlaceholder.setVisibility(VISIBLE);
        captchaView.setVisibility(INVISIBLE);
        // Clearing the text and restoring the gray background undoes showSuccess or showFailure
        // styling; the text colour is left as it was.
        barText.setText("");
        barText.setBackgroundResource(ResourceHelper.drawable("m4399_ope_shape_r4_gray"));
    }

    public void startCountdown() {
        countdownText.setVisibility(VISIBLE);
        refreshView.setVisibility(GONE);
        countdownTimer.start();
    }

    public void stopCountdown() {
        countdownTimer.cancel();
        countdownText.setVisibility(GONE);
        refreshView.setVisibility(VISIBLE);
    }

    public void showSuccess() {
        barText.setText(ResourceHelper.string("m4399_ope_verify_success_text"));
        // The same white text as showFailure, on a green background.
        barText.setTextColor(-1);
        barText.setBackgroundResource(ResourceHelper.drawable("m4399_ope_shape_r4_green"));
    }

    @Override
    public void onClick(View v) {
        // Only the refresh control registers this listener, and its click reports onRefresh(true).
        if (v.getId() == ResourceHelper.id("m4399_seek_captcha_refresh_progress")) {
            if (listener != null) {
                listener.onRefresh(true);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling stops timer ticks from updating views after the layout is detached.
        countdownTimer.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    public void onPointsSelected(List<Pair<Integer, Integer>> pairs) {
        // Passes on unchanged the four normalized points from ClickVerifyView; nothing happens
        // when no listener is set.
        if (listener != null) {
            listener.onPointsSelected(pairs);
        }
    }

    public void startRefreshing() {
        refreshView.startLoading();
    }

    public void stopRefreshing() {
        refreshView.stopLoading();
    }

    public void setListener(ClickVerifyListener listener) {
        this.listener = listener;
    }

    /**
     * The callback of ClickVerifyLayout.
     */
    public interface ClickVerifyListener {
        void onPointsSelected(List<Pair<Integer, Integer>> result);

        void onRefresh(boolean refresh);
    }

}

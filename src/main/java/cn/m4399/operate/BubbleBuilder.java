package cn.m4399.operate;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.m4399.operate.provider.DeviceManager;

/**
 * A banner shown over the game's current activity: its view, where it sits, its animation, and
 * how long it stays.
 */
public class BubbleBuilder {
    private View content;
    private int gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
    private int animStyle;
    private int width = ViewGroup.LayoutParams.WRAP_CONTENT;
    private long delay;
    private PopupWindow window;
    private int offset;
    private boolean autoDismiss;
    private String countdownText;
    private long countdownMs;
    private boolean outsideTouchable;

    public static BubbleBuilder create() {
        return new BubbleBuilder();
    }

    /**
     * The view the banner shows.
     */
    public BubbleBuilder anchor(View view) {
        content = view;
        return this;
    }

    public BubbleBuilder gravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    public BubbleBuilder animStyle(int animStyle) {
        this.animStyle = animStyle;
        return this;
    }

    public BubbleBuilder width(int width) {
        this.width = width;
        return this;
    }

    /**
     * Time before the banner shows, in ms.
     */
    public BubbleBuilder delay(long delay) {
        this.delay = delay;
        return this;
    }

    public BubbleBuilder setContentView(View view) {
        return anchor(view);
    }

    public BubbleBuilder setWidth(int width) {
        return width(width);
    }

    /**
     * Distance from the screen's edge, in px.
     */
    public BubbleBuilder setOffset(int offset) {
        this.offset = offset;
        return this;
    }

    public BubbleBuilder setMarginTop(int marginTop) {
        return setOffset(marginTop);
    }

    /**
     * The banner shows after {@code delay} ms and goes away by itself after {@code duration} ms.
     */
    public BubbleBuilder setDuration(long duration, long delay) {
        this.countdownMs = duration;
        this.autoDismiss = true;
        return delay(delay);
    }

    /**
     * Whether touches outside the banner reach it (and so dismiss it).
     */
    public BubbleBuilder setOutsideTouchable(boolean outsideTouchable) {
        this.outsideTouchable = outsideTouchable;
        return this;
    }

    /**
     * Whether the banner goes away by itself when its countdown ends.
     */
    public BubbleBuilder setAutoDismiss(boolean autoDismiss) {
        this.autoDismiss = autoDismiss;
        return this;
    }

    /**
     * A countdown shown at the banner's end: the text, followed by the seconds left.
     */
    public BubbleBuilder setCountdown(String text, long ms) {
        this.countdownText = text;
        this.countdownMs = ms;
        return this;
    }

    /**
     * Shows the banner for its countdown; one that does not go away by itself stays until dismissed.
     */
    public void show() {
        if (content == null) {
            return;
        }
        if (countdownMs > 0 && !android.text.TextUtils.isEmpty(countdownText)) {
            final TextView countdown = content.findViewById(ResourceHelper.getId("m4399_ope_id_tv_countdown"));
            if (countdown != null) {
                countdown.setVisibility(View.VISIBLE);
                // Runs once the banner is attached, which is when its countdown starts.
                countdown.post(new Runnable() {
                    private long end;

                    @Override
                    public void run() {
                        if (end == 0) {
                            end = android.os.SystemClock.elapsedRealtime() + countdownMs;
                        }
                        long left = Math.max(0, (end - android.os.SystemClock.elapsedRealtime() + 999) / 1000);
                        countdown.setText(countdownText + " " + left + "s");
                        if (left > 0) {
                            countdown.postDelayed(this, 1000);
                        }
                    }
                });
            }
        }
        show(autoDismiss && countdownMs > 0 ? countdownMs : Long.MAX_VALUE / 2);
    }

    public void dismiss() {
        if (window != null && window.isShowing()) {
            window.dismiss();
        }
    }

    public boolean isShowing() {
        return window != null && window.isShowing();
    }

    /**
     * Shows the banner over the current activity, after the delay, for the given time in ms.
     */
    public void show(final long duration) {
        final Activity activity = DeviceManager.getInstance().getActivity();
        if (content == null || !ActivityUtils.isAlive(activity)) {
            return;
        }
        final View root = activity.getWindow().getDecorView();
        root.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!ActivityUtils.isAlive(activity)) {
                    return;
                }
                dismiss();
                ViewParent parent = content.getParent();
                if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(content);
                }
                final PopupWindow shown = new PopupWindow(content, width, ViewGroup.LayoutParams.WRAP_CONTENT);
                window = shown;
                window.setOutsideTouchable(outsideTouchable);
                if (animStyle != 0) {
                    window.setAnimationStyle(animStyle);
                }
                window.showAtLocation(root, gravity, 0, offset);
                root.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (shown.isShowing() && ActivityUtils.isAlive(activity)) {
                            shown.dismiss();
                        }
                    }
                }, duration);
            }
        }, delay);
    }
}

package cn.m4399.operate.video.edit.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;

import androidx.annotation.Nullable;

/**
 * Horizontal scroll view whose scroll callbacks can be suppressed once.
 */
public class VideoEditHorizontalScrollView extends HorizontalScrollView {
    /**
     * One-shot flag. It is set before a programmatic scroll and consumed by the next
     * onScrollChanged, so that scroll skips the listener.
     */
    private boolean suppressScroll;
    private ScrollChangeListener scrollListener;

    @Override
    protected void onScrollChanged(int originX, int originY, int offsetX, int offsetY) {
        // super runs even for suppressed scrolls, so only this listener is skipped.
        super.onScrollChanged(originX, originY, offsetX, offsetY);

        // The flag is cleared only when a scroll actually reaches this method. A scroll that
        // leaves the position unchanged does not get here, so the flag stays set for the following
        // scroll.
        if (suppressScroll) {
            suppressScroll = false;
            return;
        }

        if (null != scrollListener) {
            scrollListener.onScroll(this, originX, originY, offsetX, offsetY);
        }
    }

    public VideoEditHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Suppress the listener call of {@link #onScrollChanged(int, int, int, int)} for the next scroll.
     * It is reset to 'false' by the next call of {@link #onScrollChanged(int, int, int, int)}.
     *
     * @param suppress true if you want to suppress the scroll.
     */
    public void setSuppressScroll(boolean suppress) {
        suppressScroll = suppress;
    }

    /**
     * Return the callback invoked when this scroll view was scrolled.
     *
     * @return The currently set {@link ScrollChangeListener}.
     */
    @Nullable
    public ScrollChangeListener getOnScrollChangeListener() {
        return this.scrollListener;
    }

    /**
     * Register a callback to be invoked when this scroll view was scrolled.
     *
     * @param listener The listener.
     */
    public void setOnScrollChangeListener(@Nullable ScrollChangeListener listener) {
        scrollListener = listener;
    }

    /**
     * The callback will be invoked when the scroll view was scrolled, except for the scrolling
     * suppressed by {@link #setSuppressScroll(boolean)}.
     */
    public interface ScrollChangeListener {
        void onScroll(View view, int originX, int originY, int offsetX, int offsetY);
    }
}

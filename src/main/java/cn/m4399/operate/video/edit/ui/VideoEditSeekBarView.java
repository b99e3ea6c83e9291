package cn.m4399.operate.video.edit.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.m4399.operate.ResourceHelper;

import java.util.Locale;

/**
 * The seek bar for video clip
 */
public class VideoEditSeekBarView extends LinearLayout {
    private VideoEditHorizontalScrollView scrollView;
    private FrameLayout contentLayout;
    private RelativeLayout rangeLayout;
    private TextView timeText;
    private VideoEditSeekBarSnapshotView snapshotView;
    private View selectionView;
    private FrameLayout startHandle;
    private FrameLayout endHandle;
    /**
     * The play needle; its screen position relative to the snapshot gives the current time.
     */
    private Button currentHandle;
    /**
     * Minimum time length of the selection.
     */
    private int totalLength;
    /**
     * Time window length covered by the snapshot.
     */
    private int windowLength;
    /**
     * Snapshot window starting point.
     */
    private int windowStart;
    /**
     * The listener to notify dragging or scrolling.
     */
    private OnSeekChangedListener changedListener;
    /**
     * If the whole view was measured. Needing to re-measure if there is any new range length.
     */
    private boolean needsInitLayout = false;

    public VideoEditSeekBarView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoEditSeekBarView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Reset the selection view to the most start.
     */
    private void resetSelectionLayout() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) selectionView.getLayoutParams();
        params.leftMargin = 0;
        params.setMarginStart(0);
        params.width = clampWidth(0);
        selectionView.setLayoutParams(params);
    }

    /**
     * Show time since its starting point.
     */
    @SuppressLint("SetTextI18n")
    private void updateTimeText() {
        int startTime = getStartTime();
        int endTime = getEndTime();
        int duration = endTime - startTime;

        int currentTime = getCurrentTime();
        // Prevents the 'current' time which out of the seeking range.
        currentTime = Math.max(currentTime - startTime, 0);
        // Example: start 10000, end 20000, current 25000 gives 10000, shown as "00:10/00:10".
        currentTime = Math.min(currentTime, duration);

        // Present the time window
        timeText.setText(formatTime(currentTime) + "/" + formatTime(duration));
    }

    /**
     * Resize the end position of selection view by the given value of width.
     */
    private void resizeSelectionBy(int dx) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) selectionView.getLayoutParams();

        // Only the width changes and leftMargin is untouched, so the start edge stays where it is.
        int currWidth = selectionView.getWidth();
        // prevent end handle to collide with start handle
        currWidth = clampWidth(currWidth + dx);
        params.width = currWidth;
        selectionView.setLayoutParams(params);

        updateTimeText();
    }

    /**
     * Drag the start position of progress bar by the given value dx.
     */
    private void dragStartHandle(int dx) {
        int currWidth = selectionView.getWidth();
        RelativeLayout.LayoutParams selection = (RelativeLayout.LayoutParams) selectionView.getLayoutParams();

        // prevent start handle to collide with end handle
        currWidth = clampWidth(currWidth - dx);
        int currLeftMargin = clampLeft(selection.leftMargin + (selectionView.getWidth() - currWidth));

        // The width is recomputed from the clamped margin so that leftMargin + width (the end
        // edge) stays fixed. Example: margin 0, width 1000, dx 100 gives width 900 and margin 100.
        int newWidth = selectionView.getWidth() + selection.leftMargin - currLeftMargin;

        selection.width = newWidth;
        selection.leftMargin = currLeftMargin;
        selection.setMarginStart(currLeftMargin);

        selectionView.setLayoutParams(selection);

        updateTimeText();
    }

    /**
     * Return the given leftMargin of the selection view, not less than its lower bound.
     *
     * @return int the leftMargin of the selection view.
     */
    private int clampLeft(int suppose) {
        RelativeLayout.LayoutParams snap = (RelativeLayout.LayoutParams) snapshotView.getLayoutParams();
        // This bound puts the inner edge of the start handle on the snapshot's left edge, so
        // getStartOffset never goes below 0.
        int max = snap.leftMargin - startHandle.getWidth();
        // The start edge of the selection can't be left of the snapshotView's left edge.
        return Math.max(suppose, max);
    }

    /**
     * Return the given width of the selection view, limited to its minimum and maximum.
     *
     * @return int The suppose-width of selection view.
     */
    private int clampWidth(int suppose) {
        // The selection width includes both handles. Example: 40+40 px handles, a 3000 px snapshot
        // for a 30000 ms window and totalLength 3000 give min 380 and max 3080.
        int allHandleWidth = startHandle.getWidth() + endHandle.getWidth();

        int lengthSelectionWidth = timeToPx(totalLength);
        // The selectionView.width can't be less than the width of the minimum selection length.
        int min = allHandleWidth + lengthSelectionWidth;
        // The selectionView.width can't more than width of snapshotView.
        int max = allHandleWidth + snapshotView.getWidth();
        int newWidth = Math.max(suppose, min);
        newWidth = Math.min(newWidth, max);

        return newWidth;
    }

    private void setRangeWidth(int range) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) rangeLayout.getLayoutParams();
        params.width = toWidthPx(range);
        rangeLayout.setLayoutParams(params);
    }

    /**
     * Return the relative position just in the sub time window by the given time.
     *
     * @param time The global time since the video's starting point.
     * @return The relative pixel of start time at the seek bar since its window start point.
     */
    private int toPixelOffset(int time) {
        return timeToPx(time - windowStart);
    }

    /**
     * Scroll by dx without the scroll callback, then notify the listener.
     */
    private void scrollByAndNotify(int dx, boolean autoScroll) {
        // Suppressed before scrolling so this scroll does not also reach the scroll listener;
        // notifyChanged below notifies once instead.
        scrollView.setSuppressScroll(true);
        scrollView.scrollBy(dx, 0);
        notifyChanged(autoScroll);
    }

    /**
     * Return the offset of the player's current time in Snapshot.
     *
     * @return The snapshot view's starting point to playing current position.
     */
    private int getCurrentOffset() {
        int[] snapLocation = new int[2];
        snapshotView.getLocationOnScreen(snapLocation);
        int[] playerLocation = new int[2];
        currentHandle.getLocationOnScreen(playerLocation);

        // Uses screen coordinates, so the result already includes the current scroll of the
        // content.
        return playerLocation[0] - snapLocation[0];
    }

    /**
     * Return the offset of the range-end in Snapshot.
     *
     * @return The snapshot view's starting point to end edge of range.
     */
    private int getEndOffset() {
        RelativeLayout.LayoutParams selection = (RelativeLayout.LayoutParams) selectionView.getLayoutParams();
        RelativeLayout.LayoutParams snap = (RelativeLayout.LayoutParams) snapshotView.getLayoutParams();

        // Inner edge of the end handle, measured from the snapshot's left edge.
        return selection.leftMargin + selectionView.getWidth() - endHandle.getWidth() - snap.leftMargin;
    }

    /**
     * Return the offset of the range-start in Snapshot.
     *
     * @return The snapshot view's starting point to start edge of range.
     */
    private int getStartOffset() {
        RelativeLayout.LayoutParams selection = (RelativeLayout.LayoutParams) selectionView.getLayoutParams();
        RelativeLayout.LayoutParams snap = (RelativeLayout.LayoutParams) snapshotView.getLayoutParams();

        // Inner edge of the start handle, measured from the snapshot's left edge.
        return selection.leftMargin + startHandle.getWidth() - snap.leftMargin;
    }

    /**
     * Notify the listener that the time has been changed if it's not null.
     */
    private void notifyChanged(boolean byStartTime) {
        int timePoint = getCurrentTime();
        updateTimeText();
        if (null != changedListener) {
            changedListener.onTimeChanged(timePoint, byStartTime);
        }
    }

    /**
     * Return the scale according the given seconds.
     *
     * @param seconds duration of the video
     * @return scale factor
     */
    private float computeScale(int seconds) {
        // Compute 'resize' value from the duration. 1000 equal to one second.
        //  the more seconds, the larger value must be taken
        float rawScale = Math.max(1.0f, seconds / 10000.0f);
        // The result is in ms per usable screen width. Up to 100000 ms it stays 10000 (5000 →
        // 10000, 30000 → 10000); above that it is duration/10 (200000 → 20000). The content is
        // therefore duration/10000 screens wide, never more than 10.
        rawScale = Math.min(rawScale, 10.0f);
        return Math.max(seconds / rawScale, 10000f);
    }

    /**
     * Return the pixel of width from the given including seconds.
     *
     * @param duration The duration of video.
     * @return Pixels of width.
     */
    private int toWidthPx(int duration) {
        int startHandleWidth = startHandle.getWidth();
        int endHandleWidth = endHandle.getWidth();

        float scale = computeScale(duration);
        float secondsOfScreenPixels = scrollView.getWidth() - startHandleWidth - endHandleWidth;
        // Example: a 1080 px scroll view with 40 px handles leaves 1000 px. A 30000 ms duration
        // then gives 30000/10000*1000 + 80 = 3080 px.
        return (int) (duration / scale * secondsOfScreenPixels) + startHandleWidth + endHandleWidth;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initViews() {
        LayoutInflater.from(getContext()).inflate(ResourceHelper.getLayoutId("m4399_ope_video_edit_view"), this, true);

        scrollView = findViewById(ResourceHelper.getViewId("m4399_ope_id_hsv_layout"));
        contentLayout = findViewById(ResourceHelper.getViewId("m4399_ope_id_fl_layout"));
        rangeLayout = findViewById(ResourceHelper.getViewId("m4333_ope_id_rl_layout"));
        timeText = findViewById(ResourceHelper.getViewId("m4399_ope_id_tv_time_text"));
        snapshotView = findViewById(ResourceHelper.getViewId("m4399_ope_id_sbsv_snapshot"));
        selectionView = findViewById(ResourceHelper.getViewId("m4399_ope_id_v_slider"));
        startHandle = findViewById(ResourceHelper.getViewId("m4399_ope_id_fl_slider_start"));
        endHandle = findViewById(ResourceHelper.getViewId("m4399_ope_id_fl_slider_end"));
        currentHandle = findViewById(ResourceHelper.getViewId("m4399_ope_id_btn_slider_current"));

        startHandle.setOnTouchListener(new DragTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Disable inside dragging scrolling, avoid to scroll view in unexpected.
                scrollView.requestDisallowInterceptTouchEvent(true);

                // On release, the content is scrolled so the needle lines up with the released
                // handle's inner edge, and the listener gets true. Posting makes it run after this
                // event is handled.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            int delta = getStartOffset() - getCurrentOffset();
                            scrollByAndNotify(delta, true);
                        }
                    });
                }

                // The superclass returns true for every event, so the handle keeps the whole
                // gesture.
                return super.onTouch(v, event);
            }

            @Override
            protected void onDrag(float dx, float dy) {
                if (0 != dx) { // Only horizontal dragging matters
                    dragStartHandle((int) dx);
                }
            }
        });

        endHandle.setOnTouchListener(new DragTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Disable inside dragging scrolling, avoid to scroll view in unexpected.
                scrollView.requestDisallowInterceptTouchEvent(true);

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            int delta = getEndOffset() - getCurrentOffset();
                            scrollByAndNotify(delta, true);
                        }
                    });
                }

                return super.onTouch(v, event);
            }

            @Override
            protected void onDrag(float dx, float dy) {
                if (0 != dx) { // No need vertical dragging
                    resizeSelectionBy((int) dx);
                }
            }
        });

        scrollView.setOnScrollChangeListener(new VideoEditHorizontalScrollView.ScrollChangeListener() {
            @Override
            public void onScroll(View view, int originX, int originY, int offsetX, int offsetY) {
                int playingPx = getCurrentOffset();
                int start = getStartOffset();
                int end = getEndOffset();

                // If the needle would leave [start, end], the content is scrolled back so the
                // needle sits on the nearest edge. That scroll calls this listener again.
                int nextPlaying = playingPx + (originX - offsetX);

                int distance = 0;
                if (nextPlaying < start) {
                    distance = start - playingPx;
                } else if (nextPlaying > end) {
                    distance = end - playingPx;
                }

                if (0 != distance) {
                    // Scroll the 'current play-needle' to the fitting position to [start, end] range.
                    int scrolling = originX + distance;
                    scrollView.smoothScrollTo(scrolling, originY);
                    scrollView.smoothScrollTo(scrolling, originY);
                } else {
                    // The listener is notified only when the needle needs no correction.
                    notifyChanged(true);
                }
            }
        });
    }

    private void applyInitialState() {
        // Align the selection to its starting scenario.
        setStartTime(windowStart);
        setEndTime(windowStart + windowLength);
        scrollToTime(windowStart);

        // Loading starts only after layout, because the snapshot reads its own bounds.
        snapshotView.startLoading();

        updateTimeText();
    }

    /**
     * Format the given time as "mm:ss", or "h:mm:ss" when it reaches one hour.
     */
    @NonNull
    private String formatTime(int milliseconds) {
        // Rounds to the nearest second: 59500 gives "01:00" and 3599600 gives "1:00:00".
        int totalSeconds = Math.round(milliseconds / 1000.0F);
        int totalMinutes = totalSeconds / 60;
        int hours = totalMinutes / 60;
        int minutes = totalMinutes % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.CHINA, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.CHINA, "%02d:%02d", minutes, seconds);
    }

    /**
     * Change start time, when this method was called, the moved of end will not be automatically
     * triggered.
     *
     * @param milliseconds The progress of the scroll-bar.
     */
    public void setStartTime(int milliseconds) {
        // Offsets come from laid-out widths, so this only works after layout. Values before
        // windowStart or after the current end are ignored.
        if (milliseconds < windowStart) {
            return;
        }

        if (milliseconds > getEndTime()) {
            return;
        }

        int expectedPx = toPixelOffset(milliseconds);
        int offset = expectedPx - getStartOffset();
        dragStartHandle(offset);
    }

    public void setRange(int start, int range, int total) {
        totalLength = total;

        // To avoid re-selecting range in same times.
        boolean same = start == windowStart && range == windowLength;

        if (same) {
            return;
        }

        // Reset the window by the given starting point and length.
        windowStart = start;
        windowLength = range;

        // Rebirth the selection view
        resetSelectionLayout();
        // The selection is shrunk to its minimum width at the left; the start, end and needle are
        // placed in the next onLayout.
        setRangeWidth(range);

        // Apply the initial state on next layout.
        needsInitLayout = true;

        // Update the snapshot's range.
        snapshotView.setRange(start, range);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Half the view width of padding on each side lets both the first and the last point of
        // the content scroll to the middle of the view.
        int paddingHorizontal = (r - l) / 2;
        contentLayout.setPadding(paddingHorizontal, 0, paddingHorizontal, 0);

        super.onLayout(changed, l, t, r, b);

        // Runs after super.onLayout because applyInitialState reads widths and margins that are
        // valid only once the children are laid out.
        if (needsInitLayout) {
            applyInitialState();
            needsInitLayout = false;
        } else {
            // To keep time text right(showing according its starting point).
            updateTimeText();
        }
    }

    /**
     * Scroll the current time point on the seek bar to the given time. The listener is notified with
     * <code>false</code>.
     *
     * @param time The global time of current starting point.
     */
    public void scrollToTime(int time) {
        // Times outside the window are ignored. Otherwise the listener is notified with false.
        if (time < windowStart) {
            return;
        }
        if (time > windowStart + windowLength) {
            return;
        }

        int expectedPx = toPixelOffset(time);
        int offset = expectedPx - getCurrentOffset();
        scrollByAndNotify(offset, false);
    }

    /**
     * End time, when this method was called, the moved of start will not be automatically triggered.
     * At same time, it doesn't collide with the "start handle" position.
     *
     * @param milliseconds The progress of the scroll-bar.
     */
    public void setEndTime(int milliseconds) {
        int startTime = getStartTime();
        if (milliseconds < startTime) {
            return;
        }
        if (milliseconds > windowStart + windowLength) {
            return;
        }

        int expectedPx = toPixelOffset(milliseconds);
        int offset = expectedPx - getEndOffset();
        resizeSelectionBy(offset);
    }

    /**
     * Return the time point of the seek bar by the given pixel.
     *
     * @param px Pixel base on the seek bar. It must be less than the width of the seek bar.
     * @return Global time.
     */
    private int pxToTime(int px) {
        // Linear map in which the snapshot width spans windowLength. Example: width 3000,
        // windowLength 30000, windowStart 60000 maps px 300 to 63000. The result truncates toward
        // zero.
        return windowStart + (int) ((float) px / snapshotView.getWidth() * windowLength);
    }

    /**
     * Return the pixel of the seek bar by the given time point.
     *
     * @param time The time must be less than the duration of the seek bar.
     * @return Pixel since its starting point.
     */
    private int timeToPx(int time) {
        // Inverse of pxToTime on a relative time: 3000 ms in a 30000 ms window 3000 px wide gives
        // 300 px.
        return (int) ((float) time / windowLength * snapshotView.getWidth());
    }

    /**
     * Return the current time selected.
     *
     * @return Current global time.
     */
    public int getCurrentTime() {
        return pxToTime(getCurrentOffset());
    }

    /**
     * Return the change listener.
     *
     * @return Listener on time changes.
     */
    @Nullable
    public OnSeekChangedListener getOnChangedListener() {
        return changedListener;
    }

    /**
     * Return the end time selected.
     *
     * @return Global time of end edge of selection.
     */
    public int getEndTime() {
        return pxToTime(getEndOffset());
    }

    /**
     * Return the start time selected.
     *
     * @return Global time of start edge of selection.
     */
    public int getStartTime() {
        return pxToTime(getStartOffset());
    }

    /**
     * Set current listener for the seek changes.
     *
     * @param listener listener on time changes.
     */
    public void setOnChangedListener(@Nullable OnSeekChangedListener listener) {
        changedListener = listener;
    }

    /**
     * Update the path to present a whole view.
     *
     * @param path Path of video.
     */
    public void setPath(@NonNull String path) {
        snapshotView.setPath(path);
    }

    /**
     * Check if the end time is dragged.
     *
     * @return <code>true</code> if the end time has been moved, otherwise <code>false</code>.
     */
    public boolean isEndMoved() {
        // Compares the time converted back from pixels with the exact window end.
        return getEndTime() != windowStart + windowLength;
    }

    /**
     * Check if the start time is dragged.
     *
     * @return <code>true</code> if the start time has been moved, otherwise <code>false</code>.
     */
    public boolean isStartMoved() {
        return getStartTime() != windowStart;
    }

    public interface OnSeekChangedListener {
        /**
         * Notify the time point is changed.
         *
         * @param milliseconds       Current target progress the user focus on.
         * @param startPointDragging <code>true</code> if the change comes from dragging or scrolling,
         *                           <code>false</code> if it was set by {@link #scrollToTime(int)}.
         */
        void onTimeChanged(int milliseconds, boolean startPointDragging);
    }

    private abstract static class DragTouchListener implements OnTouchListener {
        private float lastX = 0;
        private float lastY = 0;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Raw screen coordinates are used because the handle moves while dragged, and
            // view-relative coordinates would shift with it.
            float currX = event.getRawX();
            float currY = event.getRawY();
            int action = event.getAction();
            switch (action) {
                // DOWN records the starting point, so the first MOVE measures from where the
                // finger went down.
                case MotionEvent.ACTION_DOWN:
                    break;
                case MotionEvent.ACTION_MOVE:
                    float dx = currX - lastX;
                    float dy = currY - lastY;

                    if (dx != 0 || dy != 0) {
                        onDrag(dx, dy);
                    }
                    break;
                // Any action other than DOWN and MOVE, UP included, returns here without touching
                // the last position.
                default:
                    // Other actions don't update the last position.
                    return true;
            }

            lastX = currX;
            lastY = currY;
            return true;
        }

        /**
         * Drag-moving each handle on the seek bar.
         *
         * @param dx Difference of current and before x for the start handle or end handle.
         * @param dy Difference of current and before y for the start handle or end handle.
         */
        protected abstract void onDrag(float dx, float dy);
    }
}

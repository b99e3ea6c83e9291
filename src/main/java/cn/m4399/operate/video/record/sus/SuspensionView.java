/*
 * Draws the floating recording bubble, counts recording time and reports taps to a callback as
 * numbered results. In normal mode it shows the running time and a button until finishRecord marks
 * it finished. In compact mode, an action tap on its rotating icon starts a three-stage animation:
 * a progress ring, a growing bar and an expanding save label. A one-second timer updates the time
 * text and ends the recording by itself at 900 seconds. Sizes, icons and reused drawing objects
 * live in a SuspensionState that createRecorder builds and shares with a FloatingSuspensionView.
 */
package cn.m4399.operate.video.record.sus;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.annotation.Keep;
import androidx.annotation.RequiresApi;

import cn.m4399.operate.Callback;
import cn.m4399.operate.ClickTrace;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.video.record.container.RecordManager;
import model.Result;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ViewConstructor")
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
class SuspensionView extends View {
    private SuspensionState state;

    /**
     * Written by the timer thread and read on the UI thread in onDraw and finishRecord, hence
     * volatile.
     */
    private volatile int seconds = 0;
    private final Paint paint;

    private int progress;
    private float scaleValue;
    private float expandValue;
    private float rotation;
    /**
     * Rotation at the last redraw, used by setRotate to skip frames.
     */
    private float lastRotation;
    private volatile boolean finished;
    /**
     * Set when the compact save animation starts and cleared only by startRotateAnimation; while
     * it is set, handleTap ignores taps.
     */
    private boolean stopped;
    private ObjectAnimator rotateAnimator;
    private ScheduledExecutorService refreshTimer;
    /**
     * Fixed for the view's life; selects the compact branch in onMeasure, onDraw and handleTap.
     */
    private final boolean compact;

    SuspensionView(Context context, SuspensionState state, boolean compact) {
        super(context);
        this.compact = compact;
        this.state = state;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(Color.WHITE);
    }

    private void drawContent(Canvas canvas) {
        if (finished) {
            drawProgress(canvas);
            drawScaleCircle(canvas);
            drawSaveText(canvas);
        } else {
            drawRecordIcon(canvas);
        }
    }

    private void drawSaveText(Canvas canvas) {
        // Animation not started or completed.
        if (expandValue == 0 || expandValue == -1) {
            return;
        }

        // Reset the scale once it has reached its end.
        if (scaleValue == state.layout.runBounds.bottom) {
            // The scale stage ends at exactly runBounds.bottom, so the first save-text frame
            // clears it and drawScaleCircle draws nothing from the next frame on.
            scaleValue = 0;
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getResources().getColor(ResourceHelper.getColorId("m4399_color_primary")));
        // The rect grows by expandValue on each side and the text size by the same amount, so both
        // swell up to padding and shrink back as the value falls toward -1.
        canvas.drawRoundRect(state.layout.padding - expandValue, state.layout.padding - expandValue,
                state.layout.width + expandValue, state.layout.height + expandValue,
                state.layout.cornerRadius, state.layout.cornerRadius, paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(state.layout.textSize + expandValue);
        paint.getFontMetrics(state.resources.metrics);
        // Half of descent plus ascent is the offset that centres the text vertically on the given
        // y.
        float baseY = (state.resources.metrics.descent + state.resources.metrics.ascent) / 2;
        canvas.drawText(ResourceHelper.getString(ResourceHelper.getStringId("m4399_record_suspension_dialog_anim_save")),
                (state.layout.width + state.layout.padding) >> 1,
                ((state.layout.height + state.layout.padding) >> 1) - baseY, paint);
    }

    /*
     * Progress circle at center
     */
    private void drawProgress(Canvas canvas) {
        // 0 is the start value and 101 the end value of the progress stage, so the ring shows only
        // while that stage runs.
        if (progress == 0 || progress == 101) {
            return;
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(ResourceHelper.dpToPx(2));
        paint.setColor(getResources().getColor(ResourceHelper.getColorId("m4399_color_primary")));

        // The radius is half the width of bounds, truncated: bounds spans 36 to 68 dp, so the
        // radius is 16 dp and the centre sits 52 dp across and 20 dp (half of height plus padding)
        // down.
        float cX = (int) ((state.layout.bounds.right - state.layout.bounds.left) / 2f);
        canvas.drawCircle(state.layout.bounds.left + cX, (state.layout.height + state.layout.padding) >> 1, cX, paint);

        // Progress arc.
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(getResources().getColor(ResourceHelper.getColorId("m4399_ope_color_ffffff")));
        // Starts at 90 degrees, the bottom of the circle in Android's clockwise angles; progress
        // 50 sweeps 180 degrees.
        canvas.drawArc(state.layout.bounds, 90, progress * 360f / 100, false, paint);

        // Percent text
        String txt = 100 * progress / 100 + "%";
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0);
        paint.setTextSize(state.layout.density * 9f);
        paint.getFontMetrics(state.resources.metrics);
        float baseY = (state.resources.metrics.descent + state.resources.metrics.ascent) / 2;
        canvas.drawText(txt, state.layout.bounds.left + cX, state.layout.bounds.top + cX - baseY, paint);
    }

    /*
     * Rotating record icon
     */
    private void drawRecordIcon(Canvas canvas) {
        // setRotate replaces the whole matrix each frame, pivoting on (centerX, centerX), and the
        // icon is then moved to the top-left corner of stopBounds.
        state.resources.matrix.setRotate(rotation, state.layout.centerX, state.layout.centerX);
        state.resources.matrix.postTranslate(state.layout.stopBounds.left, state.layout.stopBounds.top);
        canvas.drawBitmap(state.resources.editIcon, state.resources.matrix, null);
    }

    /*
     * Scale circle effect
     */
    private void drawScaleCircle(Canvas canvas) {
        if (scaleValue == 0) {
            return;
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getResources().getColor(ResourceHelper.getColorId("m4399_color_primary")));
        // Extends left from bounds.left by scaleValue while the right edge stays fixed; at its end
        // value of 32 dp the left edge reaches 4 dp, the padding.
        canvas.drawRoundRect(state.layout.bounds.left - scaleValue, state.layout.bounds.top,
                state.layout.bounds.right, state.layout.bounds.bottom,
                state.layout.cornerRadius, state.layout.cornerRadius, paint);
    }

    private void startExpandAnimation() {
        ObjectAnimator sub1 = ObjectAnimator.ofInt(this, "progress", 0, 101)
                .setDuration(1000);

        ObjectAnimator sub2 = ObjectAnimator.ofFloat(this, "scale", 0, state.layout.runBounds.bottom)
                .setDuration(1000);

        ObjectAnimator sub3 = ObjectAnimator.ofFloat(this, "expand", 0, state.layout.padding, -1f)
                .setDuration(1000);

        state.resources.animator.playSequentially(sub1, sub2, sub3);
        state.resources.animator.start();
    }

    private synchronized void finishRecord() {
        finished = true;
        // Setting finished shrinks the measured width from 74 to 68 dp, so a new layout pass is
        // requested.
        requestLayout();

        if (refreshTimer != null) {
            refreshTimer.shutdownNow();
            refreshTimer = null;
        }

        JSONObject result = new JSONObject();
        try {
            // seconds counts timer ticks, so 65 becomes a duration of 65000 ms in the tracked
            // event.
            result.put("duration", seconds * 1000L);
            ClickTrace.track(76, String.valueOf(result));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports through the callback with a code. 1 is a left-half tap when finished or compact; 2
     * means compact mode starts saving, with the prepared video file; 3 means a normal bubble
     * finishes, with the current time text; 4 means the manager state is not 4.
     */
    public void handleTap(int x, Callback<Void> callback) {
        // Already finished, but animator on it.
        if (stopped) {
            return;
        }

        RecordManager manager = RecordManager.getInstance();
        // x is compared with half of layout.width, which is 34 dp in these modes; the compact
        // branch relies on startRotateAnimation having created rotateAnimator.
        if ((finished || compact) && x < state.layout.width / 2) {
            callback.onFinished(new Result<>(1, true, String.valueOf(compact)));
            if (compact) {
                // Cancel icon animation.
                rotateAnimator.cancel();
            }
        } else { // Action
            if (compact) {
                if (!finished && manager.getState() == 4) {
                    callback.onFinished(new Result<>(2, true, manager.recordStore.prepareVideoFile(false)));
                    // finished and stopped are set together, so taps during the save animation are
                    // ignored.
                    finished = true;
                    stopped = true;
                    startExpandAnimation();
                }
            } else { // Finish the record.
                if (manager.getState() == 4) {
                    finishRecord();
                    callback.onFinished(new Result<>(3, true, state.resources.timeText));
                } else {
                    callback.onFinished(new Result<>(4, true, ""));
                }
            }
        }
    }

    /**
     * Replaces this view's state with a freshly sized one and hands the same object to the new
     * FloatingSuspensionView, so both read one layout; all dp sizes are converted to pixels once
     * here.
     */
    public FloatingSuspensionView createRecorder() {
        Context context = DeviceManager.getInstance().getActivity();
        state = new SuspensionState();
        // density holds the pixel size of 1 sp, so textSize is 12 sp.
        state.layout.density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1, context.getResources().getDisplayMetrics());
        state.layout.textSize = 12 * state.layout.density;
        paint.setTextSize(state.layout.textSize);
        state.layout.width = ResourceHelper.dpToPx(74);
        state.layout.height = ResourceHelper.dpToPx(36);
        state.layout.cornerRadius = ResourceHelper.dpToPx(24);
        state.layout.buttonSize = ResourceHelper.dpToPx(28);
        state.layout.padding = ResourceHelper.dpToPx(4);
        state.layout.runBounds = new Rect(ResourceHelper.dpToPx(10), ResourceHelper.dpToPx(8),
                ResourceHelper.dpToPx(34), ResourceHelper.dpToPx(32));
        state.layout.stopBounds = new Rect(ResourceHelper.dpToPx(40), ResourceHelper.dpToPx(8),
                ResourceHelper.dpToPx(64), ResourceHelper.dpToPx(32));
        state.layout.bounds = new RectF(new Rect(ResourceHelper.dpToPx(36), ResourceHelper.dpToPx(4),
                ResourceHelper.dpToPx(68), ResourceHelper.dpToPx(36)));
        state.resources.icons = new Drawable[] {
                ResourceHelper.getDrawable(ResourceHelper.getDrawableId("m4399_record_sus_edit_run")),
                ResourceHelper.getDrawable(ResourceHelper.getDrawableId("m4399_record_sus_edit_stop")),
                ResourceHelper.getDrawable(ResourceHelper.getDrawableId("m4399_record_sus_menu_more"))
        };
        // Only the stop and menu icons get fixed bounds; the run icon's bounds are set in onDraw
        // because they depend on layout.width.
        state.resources.icons[1].setBounds(state.layout.stopBounds);
        state.resources.icons[2].setBounds(state.layout.runBounds);
        state.resources.editIcon = BitmapFactory.decodeResource(getResources(),
                ResourceHelper.getDrawableId("m4399_record_sus_edit"));
        // Half the bitmap width, used by drawRecordIcon as the rotation pivot on both axes.
        state.layout.centerX = state.resources.editIcon.getWidth() / 2;

        return new FloatingSuspensionView(context, state, compact);
    }

    /**
     * Returns the bubble to the running look at the wide size and restarts counting from zero.
     */
    public synchronized void resetState() {
        finished = false;
        seconds = 0;
        requestLayout();
        startTimer();
    }

    /**
     * One turn every 2000 ms, repeated without end at constant speed; setRotate thins out the
     * redraws this causes.
     */
    public void startRotateAnimation() {
        stopped = false;
        rotateAnimator = ObjectAnimator
                .ofFloat(this, "rotate", 0f, 360f)
                .setDuration(2000);
        rotateAnimator.setInterpolator(new LinearInterpolator());
        rotateAnimator.setRepeatCount(ValueAnimator.INFINITE);
        rotateAnimator.setRepeatMode(ValueAnimator.RESTART);
        rotateAnimator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getResources().getColor(ResourceHelper.getColorId("m4399_ope_record_rect_bg")));
        // The rect leaves a margin of padding on every side of the measured view, which the save
        // label in drawSaveText grows into.
        canvas.drawRoundRect(state.layout.padding, state.layout.padding, state.layout.width,
                state.layout.height, state.layout.cornerRadius, state.layout.cornerRadius, paint);

        if (compact) {
            state.resources.icons[2].draw(canvas);
            drawContent(canvas);
        } else {
            // In normal mode the run icon is drawn while running and the stop icon after
            // finishing, each drawn last so it sits on top.
            int actionIndex = 0;
            if (finished) {
                state.resources.icons[2].draw(canvas);
                actionIndex = 1;
            } else {
                paint.getFontMetrics(state.resources.metrics);
                paint.setColor(Color.WHITE);
                paint.setTextSize(state.layout.textSize);
                float baseY = (state.resources.metrics.descent + state.resources.metrics.ascent) / 2;
                if (seconds == 1) {
                    invalidate();
                }
                canvas.drawText(state.resources.timeText, ResourceHelper.dpToPx(26),
                        ((state.layout.height + state.layout.padding) >> 1) - baseY, paint);

                // Update icon bounds after [layout.width] changed.
                state.resources.icons[0].setBounds(
                        state.layout.width - state.layout.buttonSize,
                        state.layout.padding + (state.layout.height - state.layout.buttonSize) / 2,
                        state.layout.width - state.layout.padding,
                        (state.layout.height + state.layout.buttonSize) / 2);
            }

            // Draw the action icon last.
            state.resources.icons[actionIndex].draw(canvas);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measured size is width plus padding by height plus padding: 72 by 40 dp when compact
        // or finished, 78 by 40 dp while a normal recording runs.
        if (finished || compact) {
            state.layout.width = ResourceHelper.dpToPx(68);
        } else {
            state.layout.width = ResourceHelper.dpToPx(74);
        }

        setMeasuredDimension(state.layout.width + state.layout.padding, state.layout.height + state.layout.padding);
    }

    /**
     * Any earlier executor is shut down and replaced. Each task compares its own executor with the
     * current one, so a tick already running on an old executor does nothing.
     */
    public synchronized void startTimer() {
        if (refreshTimer != null) {
            refreshTimer.shutdownNow();
            refreshTimer = null;
        }

        refreshTimer = Executors.newSingleThreadScheduledExecutor();
        final ScheduledExecutorService timer = refreshTimer;
        refreshTimer.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                synchronized (SuspensionView.this) {
                    if (refreshTimer != timer) {
                        return;
                    }

                    // Formatted before the increment, so the first tick at time 0 shows zero and
                    // each later tick shows the seconds passed before it.
                    state.resources.timeText = RecordManager.getInstance().recordStore.formatDuration(seconds * 1000L);
                    if (!finished) {
                        postInvalidate();
                    }

                    if (seconds == 900) { // After 15 minutes, stop and save the record.
                        // finishRecord is handed to RecordManager.postDelayed with no delay
                        // instead of being called here while this lock is held.
                        RecordManager.getInstance().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                SuspensionController.getInstance().onEvent(5, "");
                                finishRecord();
                            }
                        }, 0);
                    }
                    seconds++;
                }
            }
        }, 0, 1, TimeUnit.SECONDS);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        synchronized (this) {
            // Stopping the timer under the lock keeps a tick from running against a detached view.
            if (refreshTimer != null) {
                refreshTimer.shutdownNow();
                refreshTimer = null;
            }
        }
    }

    @Keep
    public void setExpand(float value) {
        this.expandValue = value;
        // -1 is the final value of the expand stage: it returns the view to its unfinished look
        // and stops the icon rotation.
        if (expandValue == -1) {
            finished = false;
            rotateAnimator.cancel();
        }
        invalidate();
    }

    @Keep
    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Keep
    public void setRotate(float value) {
        rotation = value;
        // Redraws only at the start of a turn, at 335 degrees and above, or after more than 20
        // degrees of progress. With a 2000 ms turn that is about one redraw per 111 ms: if the
        // last drawn angle was 100, then 115 is skipped and 121 is drawn.
        if (rotation == 0
                || lastRotation <= 0
                || lastRotation >= 335
                || lastRotation + 20 < rotation) {
            lastRotation = rotation;
            invalidate();
        }
    }

    @Keep
    public void setScale(float value) {
        scaleValue = value;
        invalidate();
    }

    /**
     * Holds everything sized in createRecorder plus the font metrics, matrix and animator reused
     * on each draw, so those are not created per frame.
     */
    static class SuspensionState {
        static class Resources {
            Drawable icons[];
            Bitmap editIcon;
            String timeText;
            Paint.FontMetrics metrics = new Paint.FontMetrics();
            AnimatorSet animator = new AnimatorSet();
            Matrix matrix = new Matrix();
        }
        static class Layout {
            int width;
            int height;
            int cornerRadius;
            int buttonSize;
            int padding;
            int centerX;
            float density;
            float textSize;
            /**
             * runBounds, stopBounds and bounds are in pixels, converted from dp in createRecorder.
             */
            Rect runBounds;
            Rect stopBounds;
            RectF bounds;
        }

        final Resources resources = new Resources();
        final Layout layout = new Layout();
    }
}

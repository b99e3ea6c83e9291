/*
 * Draws a horizontal slider with a filled track, a rail, a hint text and a thumb bitmap, and turns
 * drags on the thumb into progress values reported to a SeekListener. Internally progress is in
 * view pixels; setMax sets scale so that outgoing values are progress * scale and values given to
 * setProgress are divided by scale. A state field picks colours and thumb image: DRAGGING after
 * the thumb is pressed, SUCCESS after showSuccess, FAIL while the 300 ms progress animation runs,
 * and RUNNING once it ends. setMax should be called before setProgress, because setProgress
 * divides by the current scale.
 */
package cn.m4399.operate.account.verify;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import cn.m4399.operate.ResourceHelper;

/**
 * Custom SeekBar
 */
public class BlockSeekBar extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    private SeekListener listener;

    private final int padding;
    private int barWidth;
    private final int barHeight;
    private int progress = 0;
    private boolean touchable = true;
    private int state = RUNNING;
    private final ValueAnimator animator = ValueAnimator.ofInt();
    private float scale = 1F;
    private int startX;

    public BlockSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BlockSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // density is the pixel size of one dp; the horizontal padding is 3 dp, and onDraw
        // translates by it while onTouchEvent subtracts it, so drawing and touch share one origin.
        float density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
        // paddingLeft and paddingRight
        padding = (int) (3.0f * density);

        TypedArray ta = context.obtainStyledAttributes(attrs,
                new int[]{android.R.attr.layout_width, android.R.attr.layout_height});
        // barWidth and barHeight are layout_width and layout_height in pixels, or -1 when not
        // given as exact dimensions; barHeight also sets the thumb diameter.
        barWidth = ta.getDimensionPixelSize(0, -1);
        barHeight = ta.getDimensionPixelSize(1, -1);
        ta.recycle();

        trackColor = Color.parseColor("#DFF6ED");
        trackFailColor = Color.parseColor("#FFDEDA");
        railColor = Color.parseColor("#F5F5F5");
        tipTextColor = Color.parseColor("#42000000");
        progressColor = Color.parseColor("#27c089");
        progressFailColor = Color.parseColor("#FF5B45");

        // The rail stops this 9 dp inset before barWidth.
        endInset = (int) (9 * density);
        
        tip = context.getString(ResourceHelper.string("m4399_ope_verify_seek_tip"));

        strokeWidth = ResourceHelper.dpToPx(1.0F);
        cornerRadius = ResourceHelper.dpToPx(4.0F);

        Drawable startDrawable = ContextCompat.getDrawable(context, ResourceHelper.drawable("m4399_ope_block_captcha_bar_start"));
        Drawable successDrawable = ContextCompat.getDrawable(context, ResourceHelper.drawable("m4399_ope_block_captcha_bar_success"));
        Drawable failDrawable = ContextCompat.getDrawable(context, ResourceHelper.drawable("m4399_ope_block_captcha_bar_fail"));
        // thumbRadius is half of barHeight rounded down, so barHeight 61 gives radius 30 and
        // 60-pixel thumb bitmaps; missing success or fail drawables fall back to the start thumb
        // bitmap.
        thumbRadius = barHeight / 2;
        int thumbSize = 2 * thumbRadius;
        thumbBitmap = drawableToBitmap(startDrawable, thumbSize, thumbSize);
        if (successDrawable == null) {
            successBitmap = thumbBitmap;
        } else {
            successBitmap = drawableToBitmap(successDrawable, thumbSize, thumbSize);
        }
        if (failDrawable == null) {
            failBitmap = thumbBitmap;
        } else {
            failBitmap = drawableToBitmap(failDrawable, thumbSize, thumbSize);
        }

        // One sp in pixels, making the hint text 12 sp.
        float scaledDensity = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1, getResources().getDisplayMetrics());

        // 设置文字大小属性
        paint.setStrokeWidth(endInset * 4);
        paint.setTextSize(12.0f * scaledDensity);
        // Centre alignment makes drawText treat x as the middle of the hint, so barWidth / 2
        // centres it on the bar.
        paint.setTextAlign(Paint.Align.CENTER);

        // 关闭硬件加速
        setLayerType(LAYER_TYPE_SOFTWARE, null);

        // 启动动画过程时，将状态设为错误状态
        // If working animation is playing, update the various state to error.
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                // Each frame forces FAIL so fail colours and the fail thumb show for the whole
                // run; onAnimationEnd then sets RUNNING, and Android also calls it when a started
                // animation is cancelled, so resetProgress leaves the state RUNNING.
                state = BlockSeekBar.FAIL;
                progress = (int) animator.getAnimatedValue();
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                state = BlockSeekBar.FAIL;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                state = BlockSeekBar.RUNNING;
            }
        });
        animator.setDuration(300);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling stops frame updates reaching a view that is no longer attached.
        animator.cancel();
        super.onDetachedFromWindow();
    }

    /**
     * These are set once in the constructor and read by onDraw; dragging is true only between an
     * ACTION_DOWN that hit the thumb and the next ACTION_UP or ACTION_CANCEL.
     */
    private int trackColor, trackFailColor;
    private int tipTextColor;
    private int railColor;
    private int progressColor, progressFailColor;
    private final int thumbRadius;
    private final Bitmap thumbBitmap, successBitmap, failBitmap;
    private final int endInset;
    private final String tip;
    private final int strokeWidth, cornerRadius;
    private boolean dragging = false;

    @Override
    protected void onDraw(Canvas canvas) {
        int cy = getHeight() / 2; // center of vertical
        canvas.save();
        canvas.translate(padding, 0);
        // Background of track bar.
        if (state == BlockSeekBar.FAIL) {
            paint.setColor(trackFailColor);
        } else {
            paint.setColor(trackColor);
        }
        paint.setStyle(Paint.Style.FILL);
        // The track is placed `startX` behind the thumb.
        canvas.drawRoundRect(startX, 0, startX * 2 + progress, getHeight(), cornerRadius, cornerRadius, paint);
        // Stroke of track bar.
        paint.setStyle(Paint.Style.STROKE);
        if (state == BlockSeekBar.FAIL) {
            paint.setColor(progressFailColor);
        } else {
            paint.setColor(progressColor);
        }
        paint.setStrokeWidth(strokeWidth);
        // The outline rectangle is inset vertically by strokeWidth so the 1 dp stroke stays inside
        // the view height.
        canvas.drawRoundRect(startX, strokeWidth, startX * 2 + progress, getHeight() - strokeWidth, cornerRadius, cornerRadius, paint);
        // Background of slider rail, offset = progress + startX.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(railColor);
        // The rail runs from startX + progress to endInset before barWidth, so it shrinks as the
        // thumb moves right.
        canvas.drawRoundRect(startX + progress, 0, barWidth - endInset, getHeight(), cornerRadius, cornerRadius, paint);
        // Hint text
        if (progress == startX) { // No progress: reset view
            paint.setColor(tipTextColor);
            Paint.FontMetrics metrics = paint.getFontMetrics();
            // top is negative and bottom positive, so subtracting their halves centres the text
            // vertically; for height 60, top -14 and bottom 4 the baseline is 30 + 7 - 2 = 35.
            int y = (int) ((getHeight() >> 1) - metrics.top / 2.0f - metrics.bottom / 2.0f);
            canvas.drawText(tip, barWidth >> 1, y, paint);
        }

        // The slider thumb
        Bitmap drawImage = thumbBitmap;
        // FAIL and SUCCESS swap in their bitmaps; RUNNING and DRAGGING both keep the start thumb.
        if (state == BlockSeekBar.FAIL) {
            drawImage = failBitmap;
        } else if (state == BlockSeekBar.SUCCESS) {
            drawImage = successBitmap;
        }
        // The thumb is vertical center, start at x=progress.
        canvas.drawBitmap(drawImage, progress, cy - thumbRadius, null);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false while locked leaves the touch to other views, and no drag can start.
        if (!touchable) {
            return false;
        }

        int x = (int) event.getX();
        int y = (int) event.getY();

        int w = getWidth();
        int h = getHeight();

        int cy = h / 2;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A drag starts only when the press lands inside the thumb's square, whose left
                // edge is progress + padding in view coordinates.
                if (x > progress + padding && x < progress + thumbRadius * 2 + padding) {
                    if (y > cy - thumbRadius && y < cy + thumbRadius) {
                        dragging = true;
                        state = BlockSeekBar.DRAGGING;
                        if (listener != null) {
                            listener.onStartTracking();
                        }
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
                if (dragging) {
                    // 停止 SeekBar 的拖拽事件
                    if (listener != null) {
                        listener.onStopTracking();
                    }
                }
                dragging = false;

                performClick();
                break;

            case MotionEvent.ACTION_CANCEL:
                if (dragging && listener != null) {
                    listener.onStopTracking();
                }
                dragging = false;
                break;

            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    // 不要越界
                    if (x < thumbRadius + padding || x > (w - thumbRadius - padding)) {
                        // Moves closer than thumbRadius + padding to either edge are dropped
                        // rather than clamped, so the thumb keeps its last position.
                        break;
                    }
                    // This puts the thumb centre under the finger; with padding 9 and thumbRadius
                    // 30, x 100 gives progress 61.
                    progress = x - thumbRadius - padding;
                    if (listener != null) {
                        // The listener gets progress * scale truncated to int, for example 61 *
                        // 1.5 = 91.
                        listener.onProgressChanged((int) (progress * scale));
                    }
                    invalidate();
                }
                break;
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    public void setProgress(int progress) {
        // Dividing by scale converts listener units back to pixels; the first call that yields a
        // non-zero pixel value fixes startX, the track's left edge and the resting position at
        // which the hint text appears.
        this.progress = (int) (progress / scale);
        if (startX == 0) {
            startX = this.progress;
        }
        invalidate();
    }

    public void showSuccess() {
        state = BlockSeekBar.SUCCESS;
        invalidate();
    }

    public void resetProgress(int progress) {
        // Cancelling first stops a running animation from overwriting the new progress on its next
        // frame.
        animator.cancel();
        setProgress(progress);
    }

    public void animateProgressTo(int progressDest) {
        animator.cancel();
        // progressDest is taken as a pixel value, without the division by scale that setProgress
        // applies.
        animator.setIntValues(progress, progressDest);
        animator.start();
    }

    public void setListener(SeekListener listener) {
        this.listener = listener;
    }

    public void setMax(int max) {
        // scale maps the thumb's pixel travel, barWidth - barHeight, onto max; barWidth 600,
        // barHeight 60 and max 810 give scale 1.5.
        scale = max / (float) (barWidth - barHeight);
    }

    public void setTouchable(boolean touchable) {
        this.touchable = touchable;
    }

    /**
     * Values of the state field, chosen by onDraw for colours and thumb bitmap.
     */
    private static final int RUNNING = 0;
    private static final int DRAGGING = 1;
    private static final int FAIL = 2;
    private static final int SUCCESS = 3;

    /**
     * Draws the drawable into a new ARGB_8888 bitmap of the given size, stretched to fill those
     * bounds.
     */
    private static Bitmap drawableToBitmap(Drawable drawable, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, width, height);
        Canvas canvas = new Canvas(bitmap);
        drawable.draw(canvas);
        return bitmap;
    }

    public interface SeekListener {

        void onStartTracking();

        void onProgressChanged(int progress);

        void onStopTracking();

    }
}

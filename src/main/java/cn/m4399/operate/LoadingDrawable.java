/*
 * Draws a 270-degree stroked arc whose start angle is driven by a ValueAnimator. start makes one
 * full turn per second, repeating without end, and each frame stores the angle and invalidates, so
 * draw repaints at the new rotation. The update listener also ends the animation by itself once
 * the drawable has been attached to a view and later detached.
 */
package cn.m4399.operate;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

/**
 * A spinning arc drawn in the bounds of its ImageView; it runs until the view drops it.
 */
public class LoadingDrawable extends Drawable implements Animatable {

    private final ImageView view;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private ValueAnimator animator;
    private float angle;
    private boolean shown;

    public LoadingDrawable(ImageView view) {
        this.view = view;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * @param dp the arc's width in dp; 0 draws a one-pixel line
     */
    public void setStrokeWidth(int dp) {
        // Converts dp to pixels, e.g. 3 dp at density 2 gives a 6 px stroke.
        paint.setStrokeWidth(dp * view.getResources().getDisplayMetrics().density);
    }

    public void setArcColor(int color) {
        paint.setColor(color);
    }

    @Override
    public void draw(Canvas canvas) {
        // Pulls the oval in by half the stroke so the stroke's outer edge stays inside the bounds;
        // a 6 px stroke insets 3 px per side, and a 0 (hairline) stroke insets 0.5 px.
        float inset = Math.max(paint.getStrokeWidth(), 1f) / 2;
        oval.set(getBounds());
        oval.inset(inset, inset);
        canvas.drawArc(oval, angle, 270, false, paint);
    }

    @Override
    public int getIntrinsicWidth() {
        // -1 reports no intrinsic size until the view has been laid out.
        return view.getWidth() > 0 ? view.getWidth() : -1;
    }

    @Override
    public int getIntrinsicHeight() {
        return view.getHeight() > 0 ? view.getHeight() : -1;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void start() {
        if (isRunning()) {
            return;
        }
        animator = ValueAnimator.ofFloat(0, 360);
        animator.setDuration(1000);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                angle = (float) animation.getAnimatedValue();
                // Stop once the view that showed this drawable has dropped it.
                if (getCallback() != null) {
                    // Records the first attachment, so a drawable started before it is set on a
                    // view isn't stopped straight away.
                    shown = true;
                } else if (shown) {
                    stop();
                }
                invalidateSelf();
            }
        });
        animator.start();
    }

    @Override
    public void stop() {
        if (animator != null) {
            animator.cancel();
            // Cleared so isRunning turns false and a later start builds a fresh animator.
            animator = null;
        }
    }

    /**
     * True from start() until stop(), also while the system has animations turned off.
     */
    @Override
    public boolean isRunning() {
        return animator != null;
    }
}

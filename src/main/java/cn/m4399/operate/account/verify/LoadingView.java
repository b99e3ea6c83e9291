/*
 * Spins its image as a loading indicator by rotating the canvas to an angle driven by a long
 * linear ValueAnimator. startLoading disables the view and starts the animation. stopLoading
 * re-enables the view and lets the spin end near upright rather than at once.
 */
package cn.m4399.operate.account.verify;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

/**
 * 自定义 view 实现简单的 loading 显示和隐藏。
 */
public class LoadingView extends ImageView implements ValueAnimator.AnimatorUpdateListener {
    private final ValueAnimator mAnimator;
    private int mCurrentAngle;
    private boolean mStop;

    public LoadingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mCurrentAngle = 0;
        mStop = false;
        // Counts up to Integer.MAX_VALUE / 10 over Integer.MAX_VALUE ms, about 100 steps per
        // second. At 5 degrees per step that is roughly 500 degrees per second, running
        // effectively without end.
        mAnimator = ValueAnimator.ofInt(Integer.MAX_VALUE / 10);
        mAnimator.setInterpolator(new LinearInterpolator());
        mAnimator.addUpdateListener(this);
        mAnimator.setDuration(Integer.MAX_VALUE);
    }

    public void startLoading() {
        setEnabled(false);
        mStop = false;
        // While a stop is still pending the animator keeps running, so clearing mStop alone keeps
        // it spinning.
        if (!mAnimator.isRunning()) {
            mAnimator.start();
        }
    }

    public void stopLoading() {
        setEnabled(true);
        mStop = true;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        int value = (Integer) animation.getAnimatedValue();
        mCurrentAngle = (int) (value * 5f % 360);
        // A stop waits for an angle within 10 degrees of zero, then snaps to 0 so the image rests
        // unrotated.
        if (mStop && (mCurrentAngle < 10 || mCurrentAngle > 350)) {
            mCurrentAngle = 0;
            animation.cancel();
        }
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        mAnimator.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.rotate(mCurrentAngle, getWidth() >> 1, getHeight() >> 1);
        super.onDraw(canvas);
        canvas.restore();
    }
}

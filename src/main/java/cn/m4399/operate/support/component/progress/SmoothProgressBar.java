/*
 * Moves a determinate ProgressBar forward by animating its "progress" property from the current
 * value to a target, and can hide itself when the target equals the maximum. Indeterminate bars
 * are ignored, as are targets that clamp to no more than the current progress, so the bar only
 * ever moves forward.
 */
package cn.m4399.operate.support.component.progress;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import androidx.annotation.Keep;

public class SmoothProgressBar extends ProgressBar {

    @Keep
    public synchronized void changeProgress(final int targetProgress, boolean animate) {

        if (isIndeterminate()) {
            return;
        }
        final int progress0 = getProgress();
        int max = clampProgress(targetProgress, getMax());
        if (max <= progress0) {
            return;
        }

        ObjectAnimator progressAnima = ObjectAnimator.ofInt(this, "progress",
                new int[]{progress0, targetProgress});
        // Duration is 10 ms per progress step: going from 20 to 70 takes 500 ms.
        progressAnima.setDuration(Math.abs(targetProgress - progress0) * 10L);
        if (animate) {
            progressAnima.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // This listener is attached only when animate is true; it hides the bar when
                    // the finished target equals getMax().
                    if (targetProgress == getMax()) {
                        setVisibility(GONE);
                    }
                }
            });
        }

        progressAnima.setInterpolator(getInterpolator());
        progressAnima.start();
        // Sets the final value right away, before any animation frame runs.
        super.setProgress(targetProgress);
    }

    /**
     * Bounds the target to 0..max: -5 gives 0, and 120 with a max of 100 gives 100.
     */
    private static int clampProgress(int targetProgress, int max) {
        if (targetProgress < 0) {
            return 0;
        }

        return Math.min(targetProgress, max);
    }

    public SmoothProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

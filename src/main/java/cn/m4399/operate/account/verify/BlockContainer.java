/*
 * Shows a captcha background image and paints a slider bitmap over it at a horizontal offset, both
 * taken from one BlockCaptchaData. moveTo clamps a requested position and stores it relative to
 * minOffset, onDraw paints the slider at that stored offset, and animateBack runs a 300 ms
 * animation of the offset back to 0, redrawing on each frame. setBlocks should run before the
 * first draw, since onDraw reads the slider bitmap from the current data.
 */
package cn.m4399.operate.account.verify;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Block views to draw bitmaps.
 */
public class BlockContainer extends ImageView {
    private final int blockWidth;
    private final int blockHeight;
    private final ValueAnimator animator = ValueAnimator.ofInt();
    private int offset;
    private BlockCaptchaData blocks;
    private int minOffset;

    public BlockContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BlockContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray ta = context.obtainStyledAttributes(attrs, new int[]{
                android.R.attr.layout_width, // 0
                android.R.attr.layout_height // 1
        });
        // The sizes are the layout_width and layout_height attributes in pixels, or -1 when they
        // are not exact dimensions; getW and getH return them.
        blockWidth = ta.getDimensionPixelSize(0, -1);
        blockHeight = ta.getDimensionPixelSize(1, -1);
        ta.recycle();

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                offset = (int) animator.getAnimatedValue();
                invalidate();
            }
        });
        animator.setDuration(300);
    }

    @Override
    protected void onDetachedFromWindow() {
        animator.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawBitmap(blocks.sliderBitmap, offset, 0, null);
    }

    public void setBlocks(BlockCaptchaData blocks) {
        if (this.blocks != null) {
            // The previous bitmaps are recycled before the new data replaces them, so an earlier
            // data object must not be drawn again after a later setBlocks call.
            this.blocks.sliderBitmap.recycle();
            this.blocks.backgroundBitmap.recycle();
        }
        setImageBitmap(blocks.backgroundBitmap);
        this.blocks = blocks;
        offset = 0;
        invalidate();
    }

    public void setMinOffset(int minOffset) {
        this.minOffset = minOffset;
    }

    public int getH() {
        return blockHeight;
    }

    public int getOffset() {
        return offset;
    }

    public int getW() {
        return blockWidth;
    }

    public void animateBack(final OnFinishListener listener) {
        // Listeners from earlier calls are removed before cancelling, so only this call's listener
        // fires on end; the update listener added in the constructor stays.
        animator.removeAllListeners();
        animator.cancel();
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                if (listener != null) {
                    listener.onFinish();
                }
            }
        });
        animator.setIntValues(offset, 0);
        animator.start();
    }

    public void moveTo(int offset) {
        // offset lower than min, use min.
        if (offset < minOffset) {
            offset = minOffset;
        } else {
            int max = blockWidth - blockWidth / 12;
            // offset greater than max, use max.
            if (offset > max) {
                offset = max;
            }
        }
        // Example with blockWidth 300 and minOffset 25: max is 300 - 25 = 275, so moveTo(10)
        // stores 0, moveTo(100) stores 75 and moveTo(400) stores 250.
        this.offset = offset - minOffset;
        invalidate();
    }

    public interface OnFinishListener {
        void onFinish();
    }
}

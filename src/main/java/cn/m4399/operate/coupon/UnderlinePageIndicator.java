/*
 * Draws a rounded bar, 3dp tall, that marks the current page of a ViewPager and slides with it
 * during scrolling. setViewPager registers this view as the pager's page change listener. Each
 * onPageScrolled call stores the page index and its fractional offset, then invalidates. onDraw
 * splits the padded width into one slot per adapter page and places the bar at (position + offset)
 * slots from the left. setCurrentItem moves both the pager and the bar.
 */
package cn.m4399.operate.coupon;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import cn.m4399.operate.ResourceHelper;

public class UnderlinePageIndicator extends View implements ViewPager.OnPageChangeListener {
    private ViewPager viewPager;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int currentPosition;
    private float positionOffset;

    public UnderlinePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Layout previews stop here, so ResourceHelper is never called in edit mode and the paint
        // keeps its default color.
        if (isInEditMode()) {
            return;
        }
        final Resources res = getResources();
        final int colorActive = ResourceHelper.getColorId("m4399_ope_color_ffa92d");
        paint.setColor(res.getColor(colorActive));
    }

    @Override
    @SuppressLint("DrawAllocation")
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (viewPager == null || viewPager.getAdapter() == null) {
            return;
        }
        final int count = viewPager.getAdapter().getCount();
        if (count == 0) {
            return;
        }

        // If the adapter shrank below the stored index, the pager is moved to the last page and
        // this frame is skipped. The invalidate in setCurrentItem draws it again.
        if (currentPosition >= count) {
            setCurrentItem(count - 1);
            return;
        }
        int paddingLeft = getPaddingLeft();
        // Example: width 300, no padding, 3 pages gives pageWidth 100. At position 1 with offset
        // 0.5, left is 150 and right is 250.
        final float pageWidth = (getWidth() - paddingLeft - getPaddingRight()) / (1.0f * count);
        final float left = paddingLeft + pageWidth * (currentPosition + positionOffset);
        final float right = left + pageWidth;
        final float top = getPaddingTop();
        final float bottom = top + ResourceHelper.dpToPx(3);

        final RectF rectF = new RectF(left, top, right, bottom);
        canvas.drawRoundRect(rectF, ResourceHelper.dpToPx(2), ResourceHelper.dpToPx(2), paint);
    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        currentPosition = position;
        this.positionOffset = positionOffset;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    public void setCurrentItem(int item) {
        if (viewPager == null) {
            return;
        }
        viewPager.setCurrentItem(item);
        currentPosition = item;
        invalidate();
    }

    public void setViewPager(ViewPager view) {
        // Re-attaching the same pager does nothing. Otherwise the old pager's listener is cleared
        // first.
        if (viewPager == view) {
            return;
        }
        if (viewPager != null) {
            viewPager.setOnPageChangeListener(null);
        }
        // A pager without an adapter is not attached, and the field keeps its previous value.
        if (view.getAdapter() == null) {
            return;
        }
        viewPager = view;
        viewPager.setOnPageChangeListener(this);
        invalidate();
    }
}

/*
 * Caps the height this LinearLayout may measure at a dimension resource. When the parent offers
 * more than the cap, the height spec becomes AT_MOST the cap; otherwise the parent's spec passes
 * through unchanged.
 */
package cn.m4399.operate.support.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import cn.m4399.operate.ResourceHelper;

/**
 * A linear layout that stays within a limited height if the measured height is beyond it.
 */
public class FiniteLinearLayout extends LinearLayout {
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int hs = MeasureSpec.getSize(heightMeasureSpec);
        int availableHeight;

        // In edit mode (the layout preview), the dimension is read through the view's own
        // resources instead of ResourceHelper.
        if (isInEditMode()) {
            availableHeight = getResources().getDimensionPixelOffset(ResourceHelper.dimenId("m4399_dialog_finite_height"));
        } else {
            availableHeight = ResourceHelper.dimenPixel(ResourceHelper.dimenId("m4399_dialog_finite_height"));
        }
        // Only the offered size is compared, not the mode, so an UNSPECIFIED spec of size 0 passes
        // through and is not capped.
        int ah = hs > availableHeight ? MeasureSpec.makeMeasureSpec(
                availableHeight, MeasureSpec.AT_MOST) : heightMeasureSpec;
        super.onMeasure(widthMeasureSpec, ah);
    }

    public FiniteLinearLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }
}

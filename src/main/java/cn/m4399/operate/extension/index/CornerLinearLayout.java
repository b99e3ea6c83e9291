/*
 * Linear layout that rounds its top corners by clipping to a rounded outline installed on each
 * draw, with a radius of 12 dp in portrait and 4 dp otherwise. The outline rectangle extends one
 * radius below the view, so the bottom corners fall outside it and stay square. Outside portrait
 * it also starts one radius left of the view, which leaves only the top-right corner rounded.
 * setOutlineDisabled switches the clip off.
 */
package cn.m4399.operate.extension.index;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import cn.m4399.operate.OperateCore;
import cn.m4399.operate.ResourceHelper;

/**
 * 通过轮廓裁剪实现圆角的线性布局。
 */
public class CornerLinearLayout extends LinearLayout {
    private final float[] cornerRadii = new float[]{0, 0, 0, 0, 0, 0, 0, 0};
    private final boolean useBaseOffset;
    private final int cornerOffset;
    private int measuredWidth;
    private int measuredHeight;
    private boolean outlineDisabled;

    public CornerLinearLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        useBaseOffset = OperateCore.getInstance().getOptions().isPortrait();
        // Converts dp to pixels with the display metrics and truncates with the cast; for example
        // 4 dp at density 2.625 is 10.5 and becomes 10 px.
        cornerOffset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                useBaseOffset ? 12 : 4,
                ResourceHelper.resources().getDisplayMetrics());
        // Portrait rounds both top corners by cornerOffset, otherwise only the top-right one,
        // matching the outline built in onDraw.
        setCornerRadii(useBaseOffset ? cornerOffset : 0, cornerOffset, 0, 0);
    }

    /**
     * 设定各个角的半径。
     *
     * @param topLeft     左上角圆角半径。
     * @param topRight    右上角圆角半径。
     * @param bottomRight 未使用，右下角半径始终为 0。
     * @param bottomLeft  左下角圆角半径。
     */
    private void setCornerRadii(float topLeft, float topRight, float bottomRight, float bottomLeft) {
        // Each corner takes two slots, x radius then y radius: 0–1 top-left, 2–3 top-right, 4–5
        // bottom-right, 6–7 bottom-left.
        cornerRadii[0] = topLeft;
        cornerRadii[1] = topLeft;
        cornerRadii[2] = topRight;
        cornerRadii[3] = topRight;
        cornerRadii[4] = 0;
        cornerRadii[5] = 0;
        cornerRadii[6] = bottomLeft;
        cornerRadii[7] = bottomLeft;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (!this.outlineDisabled) {
            this.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    // The provider reads the current width and height at outline time. Example: in
                    // portrait a 300×200 view with radius 33 gets rectangle (0,0)-(300,233), so
                    // the rounded bottom corners lie below the view and only the top ones show.
                    outline.setRoundRect(useBaseOffset ? 0 : -cornerOffset,
                            0,
                            view.getWidth(),
                            view.getHeight() + cornerOffset,
                            cornerOffset);
                }
            });
            this.setClipToOutline(true);
        }
        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measuredWidth = getMeasuredWidth();
        measuredHeight = getMeasuredHeight();
    }

    /**
     * 是否禁用此控件的裁剪。
     */
    public void setOutlineDisabled(boolean outlineDisabled) {
        // Disabling resets the clip at once; enabling is checked on each onDraw and affects later draws.
        this.outlineDisabled = outlineDisabled;
        if (outlineDisabled) {
            this.setClipToOutline(false);
            // BACKGROUND restores the default provider, which takes the outline from the
            // background drawable.
            this.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
        }
    }
}

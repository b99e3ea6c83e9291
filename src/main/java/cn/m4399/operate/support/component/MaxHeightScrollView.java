/*
 * Limits a ScrollView's measured height to maxHeight. The limit is read at construction from the
 * view's string tag as a pixel count, or else from a dimension resource, and can be changed later
 * by resource id or by raw pixels. A maxHeight of zero or less leaves the parent's spec untouched.
 */
package cn.m4399.operate.support.component;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ScrollView;

import cn.m4399.operate.ResourceHelper;

/**
 * A scrollable view to limit content if it beyond the max height.
 */
public class MaxHeightScrollView extends ScrollView {

    private int maxHeight;

    public MaxHeightScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);

        readMaxHeightFromTag();
    }

    private void readMaxHeightFromTag() {
        String customHeight = (String) getTag();

        try {
            // A tag of "300" gives 300 pixels; a non-numeric tag makes parseInt throw, and the
            // catch falls back to the same resource default as an empty tag.
            if (!TextUtils.isEmpty(customHeight)) {
                maxHeight = Integer.parseInt(customHeight);
            } else {
                maxHeight = getResources().getDimensionPixelOffset(
                        ResourceHelper.dimenId("m4399_dialog_max_content_height"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            maxHeight = getResources().getDimensionPixelOffset(
                    ResourceHelper.dimenId("m4399_dialog_max_content_height"));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // AT_MOST lets content shorter than maxHeight keep its own height, while taller content is
        // held at maxHeight and scrolls.
        int ah = maxHeight > 0 ? MeasureSpec.makeMeasureSpec(
                maxHeight, MeasureSpec.AT_MOST) : heightMeasureSpec;
        super.onMeasure(widthMeasureSpec, ah);
    }

    /**
     * Takes a dimension resource id, not pixels; use setMaxHeightIntValue for a pixel count.
     * Either setter takes effect on the next measure pass.
     */
    public void setMaxHeight(int dimenId) {
        maxHeight = getResources().getDimensionPixelOffset(dimenId);
    }

    public void setMaxHeightIntValue(int maxHeight) {
        this.maxHeight = maxHeight;
    }
}

/*
 * Measures the list against an AT_MOST spec of the largest size a MeasureSpec can hold, whatever
 * the parent asked for, so every item is measured and the list reports its full content height
 * instead of scrolling inside a smaller box.
 */
package cn.m4399.operate.support.component;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 以最大高度测量，使 ListView 展示全部内容
 */
public class ExpandedListView extends ListView {

    @SuppressLint({"WrongConstant"})
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = 0x1fffffff;
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public ExpandedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

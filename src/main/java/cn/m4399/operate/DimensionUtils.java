/*
 * Converts dp to px and px to sp with the app's display metrics; dpToPx truncates, while pxToSp
 * rounds.
 */
package cn.m4399.operate;

import android.util.TypedValue;

public class DimensionUtils {
    static int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, ResourceHelper.getResources()
                        .getDisplayMetrics());
    }

    /**
     * Example: 44px at scaledDensity 3.0 gives 14.67 + 0.5 = 15.17, so 15.
     */
    public static int pxToSp(float pxValue) {
        float fontScale = ResourceHelper.getResources().getDisplayMetrics().scaledDensity;
        return (int) (pxValue / fontScale + 0.5f);
    }
}

package cn.m4399.operate;

import android.content.Context;
import android.content.res.Resources;

/**
 * Screen measures.
 */
public class ScreenUtil {

    /**
     * The system navigation bar's height in pixels, as the system declares it for landscape or
     * portrait; 0 where it declares none.
     */
    public static int getNavigationBarHeight(boolean landscape, Context context) {
        Resources res = context.getResources();
        int id = res.getIdentifier(landscape ? "navigation_bar_height_landscape" : "navigation_bar_height",
                "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }
}

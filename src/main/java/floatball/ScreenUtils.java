package floatball;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Pair;

/**
 * Screen measures for the float windows.
 */
public class ScreenUtils {

    /**
     * The screen's width and height in pixels, in the current orientation.
     */
    public static Pair<Integer, Integer> getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new Pair<>(metrics.widthPixels, metrics.heightPixels);
    }
}

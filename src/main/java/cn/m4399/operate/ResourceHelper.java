package cn.m4399.operate;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

/**
 * Looks the SDK's resources up by name, in the package of the context that ViewInflater installs.
 * A name that the package does not hold gives id 0, as Resources.getIdentifier does; reading a
 * value through id 0 throws Resources.NotFoundException.
 * <p>
 * The callers use many spellings for one lookup; each spelling below is one line over the typed
 * lookups {@link #lookup(String, String)} and {@link #getResId(String)}.
 */
public class ResourceHelper {

    /**
     * Set by ViewInflater when the SDK is installed.
     */
    static Context context;

    /**
     * Types tried, in this order, by {@link #getResId(String)}.
     */
    private static final String[] ANY_TYPES = {"string", "id", "layout", "drawable", "color", "dimen", "style", "anim", "array"};

    protected ResourceHelper() {
    }

    public static Resources getResources() {
        return context.getResources();
    }

    public static Resources resources() {
        return getResources();
    }

    /**
     * @return the id of the named resource of the given type, or 0 when the package holds none.
     */
    static int lookup(String name, String type) {
        return getResources().getIdentifier(name, type, context.getPackageName());
    }

    /**
     * The id of a resource of any type: strings first, then view ids, then the other types.
     */
    public static int getResId(String name) {
        for (String type : ANY_TYPES) {
            int id = lookup(name, type);
            if (id != 0) {
                return id;
            }
        }
        return 0;
    }

    // View ids

    public static int getId(String name) {
        return lookup(name, "id");
    }

    public static int id(String name) {
        return getId(name);
    }

    public static int viewId(String name) {
        return getId(name);
    }

    public static int getViewId(String name) {
        return getId(name);
    }

    public static int getIdRes(String name) {
        return getId(name);
    }

    public static int findId(String name) {
        return getId(name);
    }

    public static int idRes(String name) {
        return getId(name);
    }

    public static int widgetId(String name) {
        return getId(name);
    }

    // Strings

    public static int getStringId(String name) {
        return lookup(name, "string");
    }

    public static int stringId(String name) {
        return getStringId(name);
    }

    public static int string(String name) {
        return getStringId(name);
    }

    public static int getStringRes(String name) {
        return getStringId(name);
    }

    public static int stringRes(String name) {
        return getStringId(name);
    }

    public static String getString(int id) {
        return getResources().getString(id);
    }

    public static String string(int id) {
        return getString(id);
    }

    public static String getString(String name) {
        return getString(getStringId(name));
    }

    public static String getString(int id, Object... args) {
        return getResources().getString(id, args);
    }

    public static String getText(int id) {
        return getString(id);
    }

    /**
     * Text that is already resolved passes through unchanged.
     */
    public static CharSequence getText(CharSequence text) {
        return text;
    }

    public static String format(int id, Object... args) {
        return getString(id, args);
    }

    public static String format(String format, Object... args) {
        return String.format(format, args);
    }

    public static String formatString(int id, Object... args) {
        return format(id, args);
    }

    public static String formatString(String format, Object... args) {
        return format(format, args);
    }

    public static String getFormattedString(int id, Object... args) {
        return format(id, args);
    }

    /**
     * A resource string as a format base; resource text is already unescaped, so it is kept as is.
     */
    public static String normalize(String text) {
        return text;
    }

    public static CharSequence wrapText(String text) {
        return text;
    }

    // Layouts

    public static int layoutId(String name) {
        return lookup(name, "layout");
    }

    public static int getLayoutId(String name) {
        return layoutId(name);
    }

    public static int getLayout(String name) {
        return layoutId(name);
    }

    public static int layout(String name) {
        return layoutId(name);
    }

    public static int getLayoutRes(String name) {
        return layoutId(name);
    }

    public static int resourceId(String name) {
        return layoutId(name);
    }

    public static int findLayout(String name) {
        return layoutId(name);
    }

    public static int layoutRes(String name) {
        return layoutId(name);
    }

    // Drawables

    public static int getDrawableId(String name) {
        return lookup(name, "drawable");
    }

    public static int drawableRes(String name) {
        return getDrawableId(name);
    }

    public static int drawable(String name) {
        return getDrawableId(name);
    }

    public static int drawableId(String name) {
        return getDrawableId(name);
    }

    public static int getDrawable(String name) {
        return getDrawableId(name);
    }

    public static int getDrawableRes(String name) {
        return getDrawableId(name);
    }

    public static Drawable getDrawable(int id) {
        return ContextCompat.getDrawable(context, id);
    }

    public static Drawable drawable(int id) {
        return getDrawable(id);
    }

    // Colours

    public static int getColorId(String name) {
        return lookup(name, "color");
    }

    public static int color(String name) {
        return getColorId(name);
    }

    public static int colorId(String name) {
        return getColorId(name);
    }

    public static int colorRes(String name) {
        return getColorId(name);
    }

    public static int getColorRes(String name) {
        return getColorId(name);
    }

    public static int findColor(String name) {
        return getColorId(name);
    }

    /**
     * @return the colour value (ARGB) of a colour resource id.
     */
    public static int getColor(int id) {
        return ContextCompat.getColor(context, id);
    }

    public static int color(int id) {
        return getColor(id);
    }

    public static int colorValue(int id) {
        return getColor(id);
    }

    public static int getColor(String name) {
        return getColor(getColorId(name));
    }

    public static int colorOf(String name) {
        return getColor(name);
    }

    // Dimensions

    public static int getDimenId(String name) {
        return lookup(name, "dimen");
    }

    public static int dimen(String name) {
        return getDimenId(name);
    }

    public static int dimenId(String name) {
        return getDimenId(name);
    }

    public static int getDimen(String name) {
        return getDimenId(name);
    }

    public static int getDimenRes(String name) {
        return getDimenId(name);
    }

    public static int getDimension(String name) {
        return getDimenId(name);
    }

    public static int dimenRes(String name) {
        return getDimenId(name);
    }

    /**
     * @return the pixel size of a dimension resource id.
     */
    public static int getDimenPx(int id) {
        return getResources().getDimensionPixelSize(id);
    }

    public static int dimenPixel(int id) {
        return getDimenPx(id);
    }

    // Styles, animations, arrays

    /**
     * Style names keep their dots, e.g. "m4399.Theme.Dialog.Base".
     */
    public static int styleId(String name) {
        return lookup(name, "style");
    }

    public static int getStyle(String name) {
        return styleId(name);
    }

    public static int getStyleId(String name) {
        return styleId(name);
    }

    public static int style(String name) {
        return styleId(name);
    }

    public static int findStyle(String name) {
        return styleId(name);
    }

    public static int getStyleRes(String name) {
        return styleId(name);
    }

    public static int anim(String name) {
        return lookup(name, "anim");
    }

    public static int getAnimId(String name) {
        return anim(name);
    }

    public static int arrayId(String name) {
        return lookup(name, "array");
    }

    // Screen and unit conversions

    private static DisplayMetrics metrics() {
        return getResources().getDisplayMetrics();
    }

    /**
     * Truncates toward zero, like DimensionUtils.dpToPx.
     */
    public static int dp(float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics());
    }

    public static int dpToPx(float dp) {
        return dp(dp);
    }

    public static int dip(float dp) {
        return dp(dp);
    }

    public static int dipToPx(float dp) {
        return dp(dp);
    }

    public static int dp2px(float dp) {
        return dp(dp);
    }

    /**
     * Rounds to the nearest dp.
     */
    public static int pxToDip(float px) {
        return (int) (px / metrics().density + 0.5f);
    }

    public static int convertSize(int px) {
        return pxToDip(px);
    }

    public static int getScreenWidth() {
        return metrics().widthPixels;
    }

    public static int getScreenHeight() {
        return metrics().heightPixels;
    }

    public static int screenWidth() {
        return getScreenWidth();
    }

    public static int screenHeight() {
        return getScreenHeight();
    }
}

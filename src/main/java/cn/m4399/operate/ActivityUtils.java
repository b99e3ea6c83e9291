/*
 * Static checks on activities, the network, installed packages, intents and orientation. The
 * checks that need a context (network, installed package, intent handling, landscape) read the
 * shared one from ViewInflater.getContext() and answer false when it is null. The rest work only
 * on the activity or strings they are given, and no state is kept besides the package constant.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowInsets;

/**
 * Checks on activities, the network, installed packages and intents.
 */
public class ActivityUtils {

    /** The game box's package. */
    private static final String GAME_BOX = "com.m4399.gamecenter";

    /**
     * True when the activity can still show UI: not null, not finishing and not destroyed.
     */
    public static boolean isAlive(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * A context is valid unless it is (or wraps) an activity that is no longer alive.
     */
    public static boolean isContextValid(Context context) {
        // Unwraps nested ContextWrappers until an Activity or a plain context is reached; for
        // example, a theme wrapper around an activity resolves to that activity, so a finished
        // activity is caught even when it is wrapped.
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            Context base = ((ContextWrapper) context).getBaseContext();
            // A wrapper whose base is itself would loop forever, so the walk stops there.
            if (base == context) {
                break;
            }
            context = base;
        }
        // A wrapper with no base yet yields null and counts as invalid; application and service
        // contexts count as valid.
        return context != null && (!(context instanceof Activity) || isAlive((Activity) context));
    }

    /**
     * False when there is no context, no connectivity manager, or no active network.
     */
    public static boolean isNetworkConnected() {
        Context context = ViewInflater.getContext();
        ConnectivityManager cm = context == null ? null
                : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isInstalled(String packageName) {
        Context context = ViewInflater.getContext();
        if (context == null || TextUtils.isEmpty(packageName)) {
            return false;
        }
        // getPackageInfo throws NameNotFoundException for a package that is absent, and that
        // exception is the "not installed" answer; flag 0 asks for no extra details.
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isGameBoxInstalled() {
        return isInstalled(GAME_BOX);
    }

    public static boolean isQqInstalled() {
        return isInstalled("com.tencent.mobileqq");
    }

    public static boolean isWechatInstalled() {
        return isInstalled("com.tencent.mm");
    }

    public static boolean matchesPackage(String packageName, String expected) {
        // A null name gives false; a non-null name against a null expected value also gives false
        // through equals.
        return packageName != null && packageName.equals(expected);
    }

    /**
     * True when some activity on the device answers the intent.
     */
    public static boolean canHandleIntent(Intent intent) {
        Context context = ViewInflater.getContext();
        return context != null && intent != null
                && !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    /**
     * True when the activity's window has a display cutout (API 28 and up).
     */
    public static boolean hasNotch(Activity activity) {
        // getDisplayCutout exists only from API 28, so older devices answer false before it is
        // reached.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || !isAlive(activity)) {
            return false;
        }
        View decor = activity.getWindow().getDecorView();
        // getRootWindowInsets is null until the decor view is attached, so a call made before the
        // window shows answers false.
        WindowInsets insets = decor.getRootWindowInsets();
        return insets != null && insets.getDisplayCutout() != null;
    }

    public static boolean isLandscape() {
        Context context = ViewInflater.getContext();
        // Reads the orientation from the shared context's current configuration, not from any
        // particular activity.
        return context != null && context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
    }
}

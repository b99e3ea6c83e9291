/*
 * Reads the host app's label, package name and version, and the game box's version, from
 * PackageManager, returning null or 0 instead of throwing when a lookup fails. compareVersion
 * orders dotted version strings numerically, and quitGame ends the process.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Process;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Application resource info.
 */
public class SdkInfo {

    /** The game box's package. */
    private static final String GAME_BOX = "com.m4399.gamecenter";
    @Nullable
    public static String getAppName() {
        // Any Throwable, a null context included, gives null.
        try {
            Context context = ViewInflater.getContext();
            return context.getPackageManager()
                    .getApplicationLabel(context.getApplicationInfo()).toString();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return null;
    }

    @NonNull
    private static PackageInfo getPackageInfo2() throws PackageManager.NameNotFoundException {
        final Context context = ViewInflater.getContext();
        PackageManager pmanager = context.getPackageManager();
        // Throws NameNotFoundException, which each public getter below catches, logs and turns
        // into null.
        return pmanager.getPackageInfo(
                context.getPackageName(),
                16384);
    }

    @Nullable
    public static String getPackageName() {
        try {
            return getPackageInfo2().packageName;
        } catch (Exception e) {
            Logger.error(e);
        }

        return null;
    }

    @Nullable
    public static Integer getVersionCode() {
        try {
            return getPackageInfo2().versionCode;
        } catch (Exception e) {
            Logger.error(e);
        }

        return null;
    }

    @Nullable
    public static String getVersionName() {
        try {
            return getPackageInfo2().versionName;
        } catch (Exception e) {
            Logger.error(e);
        }

        return null;
    }

    /**
     * The game box's version name, or null when it is not installed.
     */
    @Nullable
    public static String getBoxVersionName() {
        try {
            // Any failure, including the box not being installed, gives null.
            return ViewInflater.getContext().getPackageManager().getPackageInfo(GAME_BOX, 0).versionName;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Compares dotted versions part by part as numbers ("10.1.0" is above "6.7.0"); a missing
     * version is the lowest.
     */
    public static int compareVersion(String version, String other) {
        // A null version is lower than anything, even another null; a null other makes split throw
        // NullPointerException.
        if (version == null) {
            return -1;
        }
        String[] a = version.split("\\."), b = other.split("\\.");
        // Missing parts count as 0, so "1.2" equals "1.2.0"; for "2.10" against "2.9", the second
        // parts give 10 against 9 and the result is 1.
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? parsePart(a[i]) : 0, y = i < b.length ? parsePart(b[i]) : 0;
            if (x != y) {
                return x < y ? -1 : 1;
            }
        }
        return 0;
    }

    private static int parsePart(String part) {
        // Keeps the leading digits and drops everything from the first non-digit: "3beta" gives 3
        // and "rc1" gives 0; digits too large for int make parseInt throw.
        String digits = part.replaceAll("\\D.*", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    /**
     * The game box's version code, or 0 when it is not installed.
     */
    public static int getBoxVersionCode() {
        try {
            // 0 when the box is not installed or the lookup fails.
            return ViewInflater.getContext().getPackageManager().getPackageInfo(GAME_BOX, 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Ends the game: closes the activity and kills the process.
     */
    public static void quitGame(Activity activity) {
        if (activity != null) {
            // finishAffinity closes this activity and those below it in the task with the same
            // affinity; the process is killed even when activity is null.
            activity.finishAffinity();
        }
        Process.killProcess(Process.myPid());
    }
}

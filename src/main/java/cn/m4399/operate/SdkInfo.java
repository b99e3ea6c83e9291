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
        // Any Throwable, including a null context, gives null.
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
        // Any lookup failure is logged by the callers below, which then return null.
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

    /**
     * The three getters each query PackageManager again, and each returns null on failure.
     */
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
            return ViewInflater.getContext().getPackageManager().getPackageInfo(GAME_BOX, 0).versionName;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The game box's version code, or 0 when it is not installed.
     */
    public static int getBoxVersionCode() {
        try {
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
            activity.finishAffinity();
        }
        Process.killProcess(Process.myPid());
    }
}

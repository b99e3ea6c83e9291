package cn.m4399.operate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;

import org.json.JSONObject;

import cn.m4399.operate.main.upgrade.UpgradeFlow;
import cn.m4399.operate.main.upgrade.UpgradeModel;

import model.Result;

/**
 * Installing and opening packages, and the game's own application info.
 */
public class ApkUtils {

    /** The game box's package. */
    private static final String GAME_BOX = "com.m4399.gamecenter";

    /** The remote config's "apk_options", kept as it arrived. */
    private static JSONObject options;

    public static void setOptions(JSONObject apkOptions) {
        options = apkOptions;
    }

    /**
     * The runtime the app runs on: "ART" or "Dalvik".
     */
    public static String getRuntime() {
        String vm = System.getProperty("java.vm.version", "");
        return vm.startsWith("1.") ? "Dalvik" : "ART";
    }

    public static ApplicationInfo getAppInfo() {
        Context context = ViewInflater.getContext();
        return context == null ? null : context.getApplicationInfo();
    }

    /**
     * True when the file at path is an installable package.
     */
    public static boolean isValidApk(String path) {
        Context context = ViewInflater.getContext();
        return context != null && path != null && new File(path).isFile()
                && context.getPackageManager().getPackageArchiveInfo(path, 0) != null;
    }

    /**
     * Starts the system installer on the package file; false when that can't be done.
     */
    public static boolean installApk(File apk) {
        Context context = ViewInflater.getContext();
        if (context == null || apk == null || !apk.isFile()) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            String authority = context.getPackageName() + "."
                    + ViewInflater.getFileProviderInfo().authority + ".FileProvider";
            uri = FileProvider.getUriForFile(context, authority, apk);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(apk);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            Logger.error(e);
            return false;
        }
    }

    /**
     * Starts the game box's launcher activity.
     */
    public static void openGameBox(Activity activity) {
        if (!ActivityUtils.isAlive(activity)) {
            return;
        }
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(GAME_BOX);
        if (intent != null) {
            activity.startActivity(intent);
        }
    }

    /**
     * Checks for an upgrade of the game and shows the upgrade dialog when one is offered.
     */
    public static void showUpgrade(Activity activity) {
        if (!ActivityUtils.isAlive(activity)) {
            return;
        }
        UpgradeFlow.checkUpdate(new Callback<UpgradeModel>() {
            @Override
            public void onResult(Result<UpgradeModel> result) {
                if (result.getCode() == 200 && result.getData() != null && result.getData().isResponseOk()) {
                    UpgradeFlow.showDialog(result.getData(), null);
                }
            }
        });
    }

    /**
     * Closes the activity (the process stays).
     */
    public static void finishActivity(Activity activity) {
        if (activity != null) {
            activity.finish();
        }
    }
}

package com.hjq.permissions;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the XXPermissions library (not served): the members MainActivity calls, checking and
 * asking through Android's own APIs. MANAGE_EXTERNAL_STORAGE is all-files access on API 30 and up,
 * asked for on the system's settings page; its answer is read when the activity comes back.
 * Other permissions go through the runtime permission request.
 */
public final class XXPermissions {
    public static final int REQUEST_CODE = 1025;

    private final Activity activity;
    private final List<String> permissions = new ArrayList<>();

    private XXPermissions(Activity activity) {
        this.activity = activity;
    }

    public static XXPermissions with(Activity activity) {
        return new XXPermissions(activity);
    }

    public XXPermissions permission(String permission) {
        permissions.add(permission);
        return this;
    }

    public static boolean isGranted(Context context, String permission) {
        if (Manifest.permission.MANAGE_EXTERNAL_STORAGE.equals(permission)) {
            if (Build.VERSION.SDK_INT >= 30) {
                return Environment.isExternalStorageManager(Environment.getExternalStorageDirectory());
            }
            return isGranted(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                    && isGranted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public void request(OnPermissionCallback callback) {
        final List<String> asked = new ArrayList<>(permissions);
        List<String> missing = denied(activity, asked);
        if (missing.isEmpty()) {
            callback.onGranted(asked, true);
            return;
        }
        // The answer is read once the activity is resumed after the system's page or dialog.
        activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            private boolean left;

            @Override
            public void onActivityPaused(Activity a) {
                if (a == activity) {
                    left = true;
                }
            }

            @Override
            public void onActivityResumed(Activity a) {
                if (a != activity || !left) {
                    return;
                }
                a.getApplication().unregisterActivityLifecycleCallbacks(this);
                List<String> still = denied(a, asked);
                if (still.isEmpty()) {
                    callback.onGranted(asked, true);
                } else {
                    List<String> granted = new ArrayList<>(asked);
                    granted.removeAll(still);
                    if (!granted.isEmpty()) {
                        callback.onGranted(granted, false);
                    }
                    // doNotAskAgain is always false here, even when the system will no longer ask,
                    // whereas XXPermissions works out whether the denial is permanent.
                    callback.onDenied(still, false);
                }
            }

            @Override
            public void onActivityCreated(Activity a, Bundle b) {
            }

            @Override
            public void onActivityStarted(Activity a) {
            }

            @Override
            public void onActivityStopped(Activity a) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle b) {
            }

            @Override
            public void onActivityDestroyed(Activity a) {
                if (a == activity) {
                    a.getApplication().unregisterActivityLifecycleCallbacks(this);
                }
            }
        });
        // With all-files access missing on API 30 and up, only the settings page opens. Other
        // permissions missing from the same request are not asked for in this round, and unless
        // they are granted meanwhile they come back in onDenied; XXPermissions asks for those as
        // well.
        if (missing.contains(Manifest.permission.MANAGE_EXTERNAL_STORAGE) && Build.VERSION.SDK_INT >= 30) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:" + activity.getPackageName()));
            activity.startActivityForResult(intent, REQUEST_CODE);
        } else {
            activity.requestPermissions(missing.toArray(new String[0]), REQUEST_CODE);
        }
    }

    private static List<String> denied(Context context, List<String> asked) {
        List<String> missing = new ArrayList<>();
        for (String permission : asked) {
            if (!isGranted(context, permission)) {
                missing.add(permission);
            }
        }
        return missing.isEmpty() ? Collections.<String>emptyList() : missing;
    }
}

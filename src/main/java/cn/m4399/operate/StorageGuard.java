/*
 * Checks that the filesystem holding a path has at least a threshold of free bytes. When it does
 * not, it shows a non-cancelable dialog on the main thread whose positive button opens the system
 * internal storage settings. checkStorage reports SUCCESS at once when space suffices; otherwise
 * it posts the dialog and reports PENDING. The dialog then re-checks on each resume and closes
 * once space is back.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.provider.Settings;

import androidx.annotation.NonNull;

import app.ui.ActionDialog;
import app.ui.AbsDialog;

import model.Result;

/**
 * An insufficient storage space guard.
 */
public class StorageGuard {
    private final long threshold;

    public StorageGuard() {
        // Default threshold is 50,000,000 bytes.
        this(50 * 1000 * 1000);
    }

    public StorageGuard(long threshold) {
        this.threshold = threshold;
    }

    private void showInsufficientStorageDialog(@NonNull final Activity activity, @NonNull final String path) {
        final ActionDialog checker = new StorageDialog(
                this, activity,
                new AbsDialog.DialogBuilder()
                        .setWidthRes(ResourceHelper.getDimenRes("m4399_dialog_width_medium"))
                        .setLayout(ResourceHelper.getLayoutRes("m4399_ope_insufficient_storage_space_dialog"))
                        .setCancelable(false)
                        .setPositiveButtonRes(ResourceHelper.getStringRes("m4399_ope_video_clean_space"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Goto settings.
                                        Intent intent = new Intent();
                                        intent.setAction(Settings.ACTION_INTERNAL_STORAGE_SETTINGS);
                                        UiHelper.startActivityWithAnim(activity, intent);
                                    }
                                }),
                activity, path);
        checker.show();
    }

    public void checkStorage(@NonNull final Activity activity, @NonNull final String path,
                             @NonNull Callback<Void> callback) {
        // The callback runs synchronously on the caller's thread in both branches.
        if (hasEnoughSpace(path)) {
            callback.onResult(Result.SUCCESS);
            return;
        }

        // Posting builds the dialog on the main thread whatever the caller's thread, and PENDING
        // is delivered before the dialog appears.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                showInsufficientStorageDialog(activity, path);
            }
        });
        callback.onResult(Result.PENDING);
    }

    /**
     * Checks if there's enough disk space.
     *
     * @param path The device path to check
     * @return true if there is enough space available
     */
    public boolean hasEnoughSpace(@NonNull String path) {
        try {
            final StatFs status = new StatFs(path);
            // Example: 4096-byte blocks times 20,000 available gives 81,920,000 bytes, which
            // passes the default 50,000,000 threshold.
            final long availableSpace = status.getBlockSizeLong() * status.getAvailableBlocksLong();
            return availableSpace >= threshold;
        } catch (Throwable e) {
            Logger.error(e);
        }
        return true;
    }
}

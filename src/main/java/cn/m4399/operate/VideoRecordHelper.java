/*
 * Static shortcuts, needing API 21, that pass each call on to the RecordManager singleton.
 */
package cn.m4399.operate;

import android.app.Activity;

import androidx.annotation.RequiresApi;

import cn.m4399.operate.video.record.container.RecordManager;

/**
 * <p>Description: a helper for controlling video recording.
 */

@RequiresApi(api = 21)
public class VideoRecordHelper {
    public static void resumeIfRecording(Activity activity) {
        // The editor opens only when the manager reports that recording can start; otherwise
        // nothing happens.
        if (container().canStartRecord()) {
            container().openEditor(activity);
        }
    }

    public static void startRecording(Activity activity, String bdssFileName, Callback<Void> callback) {
        container().openVideoFile(activity, bdssFileName, callback);
    }

    public static void showMessage(String failureMessage) {
        container().markSaved(failureMessage);
    }

    private static RecordManager container() {
        return RecordManager.getInstance();
    }

    /**
     * Returns the manager's isSupported answer.
     */
    public static boolean isRecording() {
        return container().isSupported();
    }
}

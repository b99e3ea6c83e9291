/*
 * Relays clip task events to a ClipProgressDialog. Progress moves its bar, and any end, a user
 * cancel included, closes the dialog and passes success or failure to the dialog's callback.
 */
package cn.m4399.operate.video.edit.ui;

import androidx.annotation.Nullable;

import cn.m4399.operate.ClipTaskListener;
import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.UiHelper;
import model.Result;

class ClipListener implements ClipTaskListener {
    final ClipProgressDialog dialog;

    ClipListener(ClipProgressDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onStart() {
        dialog.setProgress(0);
    }

    /**
     * A user cancel ends the export like a failure, so the dialog closes and the callback is reached.
     */
    @Override
    public void onCancel() {
        onFinish(false, null);
    }

    @Override
    public void onProgress(float percentage) {
        // Scales the 0..1 fraction onto the bar's maximum; with the maximum of 10000, 0.25 gives
        // 2500.
        dialog.setProgress((int) (dialog.getMax() * percentage));
    }

    @Override
    public void onFinish(boolean success, @Nullable String outputPath) {
        dialog.setProgress(dialog.getMax());
        dialog.dismiss();

        // A user cancel has already set cancelled, so only real failures show the toast.
        if (!dialog.cancelled && !success) {
            UiHelper.showToast(ResourceUtils.getStringId("m4399_ope_video_clip_failed"));
        }

        if (success) {
            dialog.fragment.reportDuration(dialog.spec.duration);
        }
        dialog.callback.onResult(success ? Result.SUCCESS : Result.FAILURE);
    }
}

package cn.m4399.operate;

import android.app.Activity;

import app.ui.AbsActivity;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.video.edit.ui.VideoEditFragment;
import model.Result;

/**
 * Entry to cutting recorded videos: opens the video editor on a file, or cuts a part of a file
 * in the background.
 */
public class VideoCutter {

    /**
     * Opens the video editor (VideoEditFragment in OperateActivity) on inputPath; the editor
     * exports to outputPath.
     */
    public static void cut(Activity activity, String inputPath, String outputPath) {
        if (!ActivityUtils.isAlive(activity)) {
            return;
        }
        AbsActivity.newBuilder(activity, OperateActivity.class).setFragment(VideoEditFragment.class)
                .putArg("input", inputPath).putArg("output", outputPath).start();
    }

    /**
     * Opens the editor on a stored video (a tap in the video lists); the export goes to a new file
     * in the video directory. recordState is RecordManager's state at the tap.
     */
    public static void openVideoFile(Activity activity, String videoPath, int recordState) {
        cut(activity, videoPath,
                cn.m4399.operate.video.record.container.RecordManager.getInstance().recordStore.generateVideoPath());
    }

    /**
     * Copies durationMs of sourcePath from startMs on into outputPath without re-encoding; the
     * callback gets SUCCESS or FAILURE with the message.
     */
    public static void cut(String sourcePath, long startMs, long durationMs, String outputPath,
                           final Callback<Void> callback) {
        new ClipExecutor().fastCutVideo(sourcePath, startMs, durationMs, outputPath, new ClipCallback() {
            @Override
            public void onCancel() {
                callback.onResult(Result.FAILURE);
            }

            @Override
            public void onProgress(float progress) {
            }

            @Override
            public void onFinish(boolean success, String message) {
                callback.onResult(success ? Result.SUCCESS : new Result<Void>(Result.FAILURE.getCode(), false, message));
            }
        });
    }
}

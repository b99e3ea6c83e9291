package cn.m4399.operate;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;

/**
 * <p>
 * Description: use {@link ClipExecutor} to execute {@link ClipTask}.
 */
public class ClipExecutor {

    /**
     * Shared by every task this executor creates; cancel() shuts it down for all of them.
     */
    private final TaskExecutor2 worker;


    public ClipExecutor() {
        this(1);
    }

    public ClipExecutor(int threadCount) {
        worker = new TaskExecutor2(threadCount);
    }

    public void cancel() {
        worker.shutdown();
    }

    @NonNull
    private ClipTask createTask(@NonNull String[] commands, @NonNull ClipExecutor.SpeedTracker tracker,
                                @Nullable ClipCallback callback) {
        ClipTask task = new ClipTask(commands, tracker);
        // execute is called here, so the returned task is already handed to the worker.
        task.execute(worker, new TaskListener<ClipResult>() {
            @Override
            public void onCancel() {
                if (callback != null) {
                    callback.onCancel();
                }
            }

            @Override
            public void onSuccess(@NonNull ClipResult result) {
                // Only code 0 counts as success, and only a success updates the stored speed;
                // other codes finish as failures with the result message.
                boolean success = (result.code == 0);
                if (success) {
                    tracker.saveSpeed(result.elapsedMillis);
                }
                if (callback != null) {
                    callback.onFinish(success, result.message);
                }
            }

            @Override
            public void onProgress(float progress) {
                if (callback != null) {
                    callback.onProgress(progress);
                }
            }

            @Override
            public void onError(@NonNull Throwable e) {
                // Errors are logged and reported as a failed finish. A cancel reaches onCancel
                // only, never onFinish.
                Logger.error(e);
                if (callback != null) {
                    callback.onFinish(false, e.getMessage());
                }
            }
        });
        return task;
    }

    /**
     * Use ffmpeg to cut the original video to get a smaller video.
     *
     * @param inputPath  the source video to cut
     * @param startMills the left index of the reserved area, an accurate moment in milliseconds.
     * @param duration   the duration of the new video.
     * @param outputPath the save path of the new video.
     * @param callback   callback after clipping
     */
    @NonNull
    public ClipTask cutVideo(@NonNull String inputPath, long startMills, long duration,
                             @NonNull String outputPath, @Nullable ClipCallback callback) {
        // Re-encodes with libopenh264 and aac on one thread, forcing a key frame every 5 s of
        // output (t = 0, 5, 10, ...).
        return createTask(
                new FfmpegCommandBuilder()
                        .input(inputPath)
                        .seekTo(startMills)
                        .duration(duration)
                        .threads(1)
                        .videoCodec("libopenh264")
                        // 强制设置关键帧
                        .forceKeyFrames("expr:gte(t,n_forced*5)")
                        .videoSync("vfr")
                        .audioCodec("aac")
                        .overwrite()
                        .arg(outputPath)
                        .build(),
                new SpeedTracker("clip", inputPath),
                callback
        );
    }

    /**
     * Use ffmpeg to cut the original video to get a smaller video.
     *
     * @param inputPath  the source video to cut
     * @param startMills the left index of the reserved area, an accurate moment in milliseconds.
     * @param duration   the duration of the new video.
     * @param outputPath the save path of the new video.
     * @param callback   callback after clipping
     */
    @NonNull
    public ClipTask fastCutVideo(@NonNull String inputPath, long startMills, long duration,
                                 @NonNull String outputPath, @Nullable ClipCallback callback) {
        // Stream copy without re-encoding, so the cut can only begin on an existing key frame and
        // may start earlier or later than startMills.
        return createTask(
                new FfmpegCommandBuilder()
                        .input(inputPath)
                        .seekTo(startMills)
                        .duration(duration)
                        .videoCodec("copy")
                        .audioCodec("copy")
                        .overwrite()
                        .arg(outputPath)
                        .build(),
                new SpeedTracker("fast_clip", inputPath),
                callback
        );
    }

    /**
     * Stores a speed per clip type under video_edit_fun_speed_<type>, in source bytes per
     * millisecond; 1024 is returned before any success.
     */
    private static class SpeedTracker implements ClipTask.SpeedSource {
        private final String key;
        private final float sourceLength;

        public SpeedTracker(@NonNull String type, @NonNull String filePath) {
            this.key = "video_edit_fun_speed_" + type;
            // File.length() is 0 for a missing file, which makes the saved speed 0.
            this.sourceLength = new File(filePath).length();
        }

        @Override
        public float loadSpeed() {
            return Prefs.getFloat(key, 1024);
        }

        public void saveSpeed(long time) {
            // Float division: a 10,240,000-byte file done in 5,000 ms stores 2048. A time of 0
            // gives Infinity, or NaN for an empty file, instead of throwing.
            float speed = sourceLength / time;
            Prefs.putFloat(key, speed);
        }

        @Override
        public float getSourceLength() {
            return sourceLength;
        }
    }
}

/*
 * Process-wide singleton that holds the screen-recording state and coordinates RecordService, the
 * floating controller and the saving of recorded video. The integer state field is written here
 * and in RecordUtils: showMenu sets 1, the menu entries set 2, saveRecordedVideo sets 5 and
 * markFinished sets 6. Most methods act only when state holds particular values. startRecording
 * shows the permission guide and registers an ActivityWatcher, which on pause and resume sends
 * save actions, handles interruption or resumes recording through RecordService intents. Saving
 * reads the file's duration and, when it is longer than the configured saved duration, schedules a
 * SaveTask that cuts out the trailing part. All delayed work runs on one main-looper Handler.
 */
package cn.m4399.operate.video.record.container;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import cn.m4399.operate.ActivityLifecycleAdapter;
import cn.m4399.operate.Callback;
import cn.m4399.operate.ClickTrace;
import cn.m4399.operate.Device;
import cn.m4399.operate.FileUtils;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.StorageGuard;
import cn.m4399.operate.UiHelper;
import cn.m4399.operate.VideoCutter;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.video.record.sus.SuspensionController;
import model.Result;
import app.flow.FfmpegLoadStarter;
import app.video.VideoRecordManager;
import app.video.VideoShareDialog;

import org.json.JSONException;
import org.json.JSONObject;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class RecordManager {

    /**
     * Created eagerly when the class loads; getInstance always returns this one object.
     */
    private static final RecordManager instance = new RecordManager();
    /**
     * Bound to the main looper, so runnables passed to postDelayed run on the UI thread whichever
     * thread posts them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Shared store that supplies video paths, the record list and thumbnail extraction;
     * RecordUtils reads it too.
     */
    public final VideoRecordManager recordStore = new VideoRecordManager();

    /**
     * 视频录制的当前状态，-1 表示未开始
     */
    int state = -1;

    /**
     * Taken from autoSave in startRecording. It decides whether an interruption saves or stops,
     * whether sendSaveAction does anything, and whether resume waits for the dynamic load first.
     */
    boolean suspended;
    /**
     * Non-null while a watcher is registered. startRecording registers only when this is null and
     * stopRecording sets it back to null, so this manager has at most one registered watcher.
     */
    private ActivityLifecycleAdapter lifecycleWatcher;

    private RecordManager() {
    }

    /**
     * 注册Activity生命周期监听，在 stopRecording() 中解除
     */
    private void registerLifecycle(Activity activity) {
        // The watcher remembers this activity, and onActivityResumed ignores every other activity.
        // Registering on the Application delivers callbacks for all of the app's activities.
        lifecycleWatcher = new ActivityWatcher(this, activity);
        activity.getApplication().registerActivityLifecycleCallbacks(lifecycleWatcher);
    }

    /**
     * 延时截取视频片段并保存.
     *
     * @param inputFile 待截取的视频文件
     * @param startMs   开始位置
     * @param durationMs 持续时间
     */
    private void scheduleSave(final String inputFile, final long startMs, final long durationMs) {
        // The output path is generated now, when the cut is scheduled, not later when the task
        // runs.
        final String outputFile = recordStore.generateVideoPath();

        SaveTask task = new SaveTask(this, inputFile, startMs, durationMs, outputFile);
        // Cutting starts one second after scheduling, on the main-looper handler.
        postDelayed(task, 1000);
    }

    final void sendSaveAction(Activity activity) {
        // Without the autoSave flag this does nothing, so pausing a non-auto-save recording sends
        // no save action.
        if (!suspended) {
            return;
        }
        Intent intent = new Intent(activity, RecordService.class);
        intent.putExtra("RecordService.KEY_ACTION", 4);
        RecordService.startServiceCompat(activity, intent);
    }

    /**
     * 保存新录制的视频:
     * 1. 提取缩略图
     * 2. 在需要截取时分隔视频
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void saveRecordedVideo(final Activity activity, final String videoPath) {
        // State 5 is set before the stop request is sent, so ActivityWatcher.onActivityPaused
        // already sees it if the activity pauses meanwhile.
        state = 5;
        Intent stop = new Intent(activity, RecordService.class);
        stop.putExtra("RecordService.KEY_ACTION", 3);
        RecordService.startServiceCompat(activity, stop);

        // The duration is read 100 ms later rather than inline, after the stop request has gone to
        // the service.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // 获取文件时长(毫秒)，无效时不再继续
                long duration = 0;
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(videoPath);
                    String value = retriever.extractMetadata(
                            MediaMetadataRetriever.METADATA_KEY_DURATION);
                    // A null or non-numeric metadata value makes parseLong throw; the catch below
                    // leaves duration at 0.
                    duration = Long.parseLong(value);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        // The retriever is released in finally, even when setDataSource fails.
                        retriever.release();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // A zero or unreadable duration ends the save here, with no tracking events, no
                // cut and no thumbnail.
                if (duration <= 0) {
                    return;
                }
                JSONObject object = new JSONObject();
                try {
                    object.put("duration", String.valueOf(duration));
                    ClickTrace.track(74, String.valueOf(object));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // 裁剪视频
                long wantedDuration = RecordSettings.getSavedDuration() * 1000L;
                if (duration > wantedDuration) {
                    scheduleSave(videoPath, duration - wantedDuration, wantedDuration);
                } else {
                    recordStore.extractThumbnail(videoPath, 0);
                }
                try {
                    // The same JSON object is reused, so "duration" is overwritten with the kept
                    // length: 30000 in the 45000 ms example and 20000 in the shorter one.
                    object.put("duration", duration > wantedDuration ? String.valueOf(wantedDuration) : String.valueOf(duration));
                    ClickTrace.track(75, String.valueOf(object));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, 100);
    }

    /**
     * 结束录屏，save 为 true 时删除临时录屏文件
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void stopRecording(Activity activity, boolean save) {
        // With save true, the file prepareVideoFile(false) returns is deleted whatever the state.
        if (save) {
            FileUtils.delete(recordStore.prepareVideoFile(false));
        }
        // Unregistering the watcher and stopping the service happen only in state 4; this method
        // never changes state itself.
        if (state == 4) {
            // 解注册 activity 的生命周期
            if (lifecycleWatcher != null) {
                activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycleWatcher);
                lifecycleWatcher = null;
            }
            Intent stop = new Intent(activity, RecordService.class);
            // 终止录制
            activity.stopService(stop);
        }
    }

    /**
     * 开始录屏
     */
    public void startRecording(final Activity activity, boolean autoSave, boolean exclusiveWork) {
        // Below Lollipop the call returns without changing any state.
        if (!isSupported()) {
            return;
        }
        // With exclusiveWork the state is forced to 2, so the check below always passes. Without
        // it, the call proceeds only from state 2 or 5.
        if (exclusiveWork) {
            state = 2;
        }
        if (state != 2 && state != 5) {
            return;
        }
        suspended = autoSave;

        // Depending on the per-uid flag, this either shows the guide dialog or opens the
        // permission activity at once.
        new PermissionGuide().showPermissionGuide(activity);
        // The lifecycle watcher is registered only if none is held yet, so repeated starts do not
        // stack callbacks.
        if (lifecycleWatcher == null) {
            registerLifecycle(activity);
        }
    }

    /**
     * 是否能开始录制
     */
    public boolean canStartRecord() {
        // Two gates, each showing a toast and returning false. The current activity must be the
        // configured main activity, and state must be -1 or 6, the value markFinished sets.
        if (DeviceManager.getInstance().getCurrentActivity() != DeviceManager.getInstance().getConfig().getMainActivity()) {
            UiHelper.showToast(ResourceHelper.stringId("m4399_record_msg_current_not_support"));
            return false;
        }
        // 已有录制任务
        if (state != -1 && state != 6) {
            UiHelper.showToast(ResourceHelper.stringId("m4399_record_msg_already_started"));
            return false;
        }
        return true;
    }

    /**
     * 处理悬浮窗录制被中断的情况
     */
    public void onSuspendInterrupted(final Activity activity) {
        // Only state 4 saves or stops; in other states only the floating controller is stopped
        // below.
        if (state == 4) {
            if (suspended) {
                // The save runnable is posted at 100 ms and the save action at 200 ms on the same
                // handler, so the duration is read before the save action is sent.
                saveRecordedVideo(activity, recordStore.prepareVideoFile(false));
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendSaveAction(activity);
                    }
                }, 200);
            } else {
                // Without auto-save the recording is stopped with save false, so the temporary
                // file is not deleted.
                stopRecording(activity, false);
            }
            UiHelper.showToast(ResourceHelper.stringId("m4399_record_suspension_interrupt_save"));
        }
        // The floating controller is stopped in every state, including when state is not 4.
        SuspensionController.getInstance().stop();
    }

    /**
     * 开始悬浮窗录屏
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void startSuspendRecord(Activity activity) {
        // The controller is shown with true here, whereas resumeSuspendRecord passes the suspended
        // flag.
        SuspensionController.getInstance().show(true);

        Intent intent = new Intent(activity, RecordService.class);
        // Two start requests go out in order, with action 1 and then action 2, both built on the
        // same Intent object.
        intent.putExtra("RecordService.KEY_ACTION", 1);
        RecordService.startServiceCompat(activity, intent);

        intent.putExtra("RecordService.KEY_ACTION", 2);
        RecordService.startServiceCompat(activity, intent);
    }

    public static RecordManager getInstance() {
        return instance;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    final void resumeSuspendRecord(final Activity activity) {
        // After a 10 ms delay, the controller is shown again and action 2 is sent to the service.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                SuspensionController.getInstance().show(suspended);

                Intent intent = new Intent(activity, RecordService.class);
                intent.putExtra("RecordService.KEY_ACTION", 2);
                RecordService.startServiceCompat(activity, intent);

            }
        }, 10);
    }

    /**
     * 弹框显示录屏的视频
     *
     * @param activity Activity
     * @param videoPath 视频文件路径
     */
    public void openVideoFile(Activity activity, String videoPath, Callback<Void> callback) {
        VideoShareDialog.showShareDialog(activity, videoPath, callback);
    }

    public void postDelayed(Runnable runnable, long delay) {
        handler.postDelayed(runnable, delay);
    }

    public void markSaved(String file) {
        // Thumbnail extraction with mode 1; saveRecordedVideo uses 0 and SaveCallback uses 2.
        recordStore.extractThumbnail(file, 1);
    }

    public void markFinished() {
        // State 6 is one of the two values canStartRecord accepts, so a new recording can start
        // after this.
        state = 6;
    }

    public void openEditor(final Activity activity) {
        StorageGuard guard = new StorageGuard();
        // The menu opens only if the storage check succeeds; on failure nothing happens here.
        guard.checkStorage(activity, recordStore.getVideoDir(), new Callback<Void>() {
            @Override
            public void onResult(Result<Void> wrapped) {
                if (wrapped.isSuccess()) {
                    RecordUtils.showMenu(activity);
                }
            }
        });
    }

    public synchronized int getState() {
        return state;
    }

    /**
     * <p><b>Describe:</b> check if support video record.</p>
     *
     * @return true if supported, or false.
     */
    public boolean isSupported() {
        // Recording needs Lollipop or later, matching the @RequiresApi annotations across these
        // classes.
        return Device.sdkInt >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * 监听录制中的activity生命周期
     */
    class ActivityWatcher extends ActivityLifecycleAdapter {

        final Activity activity;
        final RecordManager manager;
        boolean dynamicLoading;

        ActivityWatcher(RecordManager recordManager, Activity activity) {
            this.manager = recordManager;
            this.activity = activity;
        }

        @Override
        public void onActivityPaused(@NonNull Activity activity) {
            // State 5 on the pause of any activity sends the save action (only when auto-save is
            // set) and stops the controller.
            if (manager.state == 5) {
                manager.sendSaveAction(activity);
                SuspensionController.getInstance().stop();
            }

            // State 4 on pause is handled as an interruption, which saves or stops depending on
            // the suspended flag.
            if (manager.state == 4) {
                manager.onSuspendInterrupted(activity);
            }
        }

        @Override
        public void onActivityResumed(@NonNull Activity activity) {
            // Resume is acted on only in state 3 and only for the activity this watcher was
            // created for.
            if (manager.state != 3 || !activity.equals(this.activity)) {
                return;
            }
            // Auto-save recordings wait for FfmpegLoadStarter before resuming; the other kind
            // resumes at once.
            if (manager.suspended) {
                // This prevents a second awaitLoad while one is still pending. The callback
                // clears the flag before branching.
                if (!dynamicLoading) {
                    dynamicLoading = true;
                    new FfmpegLoadStarter(this.activity).awaitLoad(new DynamicLoadCallback(this));
                }
            } else {
                manager.resumeSuspendRecord(this.activity);
            }
        }

        class DynamicLoadCallback implements Callback<Void> {

            final ActivityWatcher watcher;

            DynamicLoadCallback(ActivityWatcher activityWatcher) {
                watcher = activityWatcher;
            }

            @Override
            public void onResult(Result<Void> wrapped) {
                watcher.dynamicLoading = false;
                if (wrapped.isSuccess()) {
                    // Success resumes using the watcher's recorded activity, not whichever
                    // activity is current.
                    watcher.manager.resumeSuspendRecord(activity);
                } else {
                    // 加载失败：回到菜单，删除录屏文件并恢复状态
                    RecordUtils.showMenu(activity);
                    // On failure, the temporary video file is deleted after the menu is shown.
                    FileUtils.delete(manager.recordStore.prepareVideoFile(false));
                    UiHelper.showToast(ResourceHelper.stringId(
                            "m4399_record_container_sus_dynamic_load_failure"));
                    // Setting state back to 2 lets a later startRecording call pass its state
                    // check.
                    manager.state = 2;
                }
            }
        }
    }

    class SaveTask implements Runnable {

        /**
         * Holds one cut request: source file, start offset and length in milliseconds, and the
         * output path fixed when the task was scheduled.
         */
        final RecordManager manager;
        final String sourcePath;
        final long startMs;
        final long durationMs;
        final String outputPath;

        SaveTask(RecordManager recordManager, String sourcePath,
                 long startMs, long durationMs, String outputPath) {
            this.manager = recordManager;

            this.sourcePath = sourcePath;
            this.startMs = startMs;
            this.durationMs = durationMs;
            this.outputPath = outputPath;
        }

        @Override
        public void run() {
            // The cut's outcome arrives through SaveCallback; nothing more happens in run itself.
            VideoCutter.cut(sourcePath, startMs, durationMs, outputPath, new SaveCallback(this));
        }

        class SaveCallback implements Callback<Void> {

            final SaveTask task;

            SaveCallback(SaveTask saveTask) {
                task = saveTask;
            }

            @Override
            public void onResult(Result<Void> wrapped) {
                // Only a successful cut deletes the source and extracts the thumbnail; on failure
                // the source file is kept.
                if (wrapped.isSuccess()) {
                    FileUtils.delete(task.sourcePath);
                    task.manager.recordStore.extractThumbnail(task.outputPath, 2);
                }
            }
        }
    }
}

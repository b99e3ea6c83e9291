/*
 * Foreground service that owns one screen projection and one ScreenRecorder, driven by start
 * intents whose KEY_ACTION picks start, resume, pause or stop. Start turns the consent grant into
 * a projection and a running recorder. Resume runs an asynchronous storage check whose
 * StartCallback restarts the recorder and schedules periodic storage checks on executor. Pause
 * detaches the display and stops the recorder, and stop releases everything. The package-visible
 * fields recorder, executor, paused and insufficientStorage are shared with StartCallback and
 * FailureCallback. onDestroy cleans up any live recording, extracts a thumbnail, shows a storage
 * dialog when the space flag is set, and updates RecordManager's state.
 */
package cn.m4399.operate.video.record.container;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.IBinder;
import android.text.Html;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import cn.m4399.operate.Callback;
import cn.m4399.operate.FileUtils;
import cn.m4399.operate.Logger;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.StorageGuard;
import cn.m4399.operate.UiHelper;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.video.record.sus.SuspensionController;
import model.Result;
import app.ui.AbsDialog;
import app.ui.ActionDialog;

import java.io.File;
import java.util.Random;
import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * 录屏前台服务
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class RecordService extends Service {
    /**
     * Extras written by startWithPermission and read back by obtainMediaProjection and
     * onStartCommand.
     */
    static final String KEY_PERMISSION_DATA = "RecordService.KEY_PERMISSION_DATA";
    static final String KEY_PERMISSION_CODE = "RecordService.KEY_PERMISSION_CODE";
    static final String KEY_ACTION = "RecordService.KEY_ACTION";

    /**
     * Values for KEY_ACTION; any other value, including the -1 used when the extra is missing,
     * makes onStartCommand do nothing.
     */
    static final int ACTION_START = 1;
    static final int ACTION_RESUME = 2;
    static final int ACTION_PAUSE = 3;
    static final int ACTION_STOP = 4;

    /**
     * 通知id
     */
    private static int notificationId;
    /**
     * Cached across start commands; obtainMediaProjection builds it only while this is null, and
     * stop clears it.
     */
    private MediaProjection mediaProjection;

    /**
     * A new single-thread executor is created on every start command. StartCallback schedules
     * storage checks on it, and it is shut down on pause, stop and destroy.
     */
    ScheduledThreadPoolExecutor executor;
    ScreenRecorder recorder;
    /**
     * Set by FailureCallback just before it stops the service; onDestroy reads it to show the
     * storage dialog.
     */
    boolean insufficientStorage;
    private NotificationManager notificationManager;
    /**
     * True only after a pause fully succeeded. Stop uses it to release the stopped parts instead
     * of calling recorder.stop() again.
     */
    boolean paused;

    /**
     * Packs the result of the capture consent screen into a start intent for this service.
     */
    static void startWithPermission(Activity activity, int resultCode, Intent data) {
        Intent intent = new Intent(activity, RecordService.class);
        intent.putExtra(RecordService.KEY_PERMISSION_CODE, resultCode);
        intent.putExtra(RecordService.KEY_PERMISSION_DATA, data);
        intent.putExtra(RecordService.KEY_ACTION, RecordService.ACTION_START);
        RecordService.startServiceCompat(activity, intent);
    }

    /**
     * On Android Q and later the service is launched as a foreground service. It must then call
     * startForeground quickly, which is why startRecording posts its notification before anything
     * else.
     */
    static void startServiceCompat(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Start commands with a null intent are ignored.
        if (intent != null) {
            int action = intent.getIntExtra(KEY_ACTION, -1);
            if (action == ACTION_START) {
                boolean startSuccess = startRecording(intent);
                // The executor is created even when starting fails, so later pause, stop and
                // destroy paths find a non-null executor.
                executor = new ScheduledThreadPoolExecutor(1);
                if (startSuccess) {
                    getSdk().state = 3;
                }
            } else if (action == ACTION_RESUME) {
                // Resume does not restart directly: the recorder restarts only if the storage
                // check reports enough space to StartCallback.
                final StorageGuard guard = new StorageGuard();
                guard.checkStorage(DeviceManager.getInstance().getActivity(),
                        getSdk().recordStore.getVideoDir(), new StartCallback(this, guard));
            } else if (action == ACTION_PAUSE) {
                try {
                    // The display is detached from the recorder's surface before the MediaRecorder
                    // stops, so no frames reach a stopped recorder; if either step throws, paused
                    // stays false.
                    recorder.virtualDisplay.setSurface(null);
                    recorder.recorder.stop();
                    paused = true;

                    executor.shutdownNow();
                } catch (Exception e) {
                    paused = false;
                    e.printStackTrace();
                }
            } else if (action == ACTION_STOP) {
                if (recorder != null) {
                    // After a pause the MediaRecorder is already stopped, so its parts are only
                    // released.
                    if (paused) {
                        recorder.virtualDisplay.release();
                        recorder.recorder.release();
                    } else {
                        recorder.stop();
                    }
                    // Clearing recorder makes the following onDestroy skip its recording cleanup,
                    // so no thumbnail or storage dialog follows an explicit stop.
                    recorder = null;
                    mediaProjection.stop();
                    mediaProjection = null;

                    executor.shutdownNow();
                }
                // Called whether or not a recording existed, which ends the service and triggers
                // onDestroy.
                stopSelf();
            }
        }
        // Returns Service's default restart mode.
        return super.onStartCommand(intent, flags, startId);
    }

    @Nullable
    private MediaProjection obtainMediaProjection(Intent intent) {
        if (mediaProjection == null) {
            Intent data = intent.getParcelableExtra(KEY_PERMISSION_DATA);
            int perCode = intent.getIntExtra(KEY_PERMISSION_CODE, -1);
            MediaProjectionManager projectionManager = (MediaProjectionManager)
                    getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            mediaProjection = projectionManager.getMediaProjection(perCode, data);
        }
        return mediaProjection;
    }

    /**
     * Runs only once per service instance, since a non-null notificationManager marks that the
     * notification was already posted.
     */
    private void startForegroundNotification() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // The fallback title is kept if looking up the app label throws.
            CharSequence appName = getString(ResourceHelper.getStringId("m4399_record_ntf_title_fallback"));
            try {
                PackageManager packageManager = getPackageManager();
                ApplicationInfo applicationInfo = getApplicationInfo();
                appName = packageManager.getApplicationLabel(applicationInfo);
            } catch (Throwable ignored) {
            }

            Notification notification = null;
            // nextInt(8999) yields 0 to 8998, so the id ranges from 4399 to 13397. The same
            // number, as text, serves as the channel id.
            notificationId = new Random().nextInt(8999) + 4399;
            String channelId = String.valueOf(notificationId);
            // From Android O a notification must belong to a channel, so the channel is registered
            // before startForeground posts it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notification = new Notification.Builder(this, channelId).setSmallIcon(
                        ResourceHelper.getDrawableId("m4399_ope_share_gamebox_icon"))
                        .setContentTitle(appName)
                        .setContentText(getString(ResourceHelper.getStringId("m4399_record_ntf_content")))
                        .build();

                NotificationChannel notificationChannel = new NotificationChannel(channelId,
                        appName, NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(notificationChannel);
            } else {
                notification = new Notification.Builder(this).setSmallIcon(
                        ResourceHelper.getDrawableId("m4399_ope_share_gamebox_icon"))
                        .setContentTitle(appName)
                        .setContentText(getString(ResourceHelper.getStringId("m4399_record_ntf_content")))
                        .build();
            }
            startForeground(notificationId, notification);
        }
    }

    /**
     * The foreground notification comes first so that a failed start still satisfies the
     * foreground-service rule. It returns false when no projection can be obtained, and it stops
     * the service when building the recorder throws.
     */
    private boolean startRecording(Intent intent) {
        startForegroundNotification();
        MediaProjection mediaProjection = obtainMediaProjection(intent);

        if (mediaProjection == null) {
            return false;
        }

        try {
            // A start after a pause reuses the projection: the paused recorder's display is
            // released first, so only one virtual display records.
            if (recorder != null) {
                recorder.stop();
            }
            // Each start writes to a newly prepared file from the record store.
            recorder = new ScreenRecorder(getApplicationContext())
                    .setOutputPath(getSdk().recordStore.prepareVideoFile(true))
                    .start(mediaProjection);
            // Recorder errors are reported to the user and the log only; the service keeps
            // running.
            recorder.recorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
                @Override
                public void onError(MediaRecorder mr, int what, int extra) {
                    UiHelper.showToast(ResourceHelper.getStringId("m4399_record_msg_error_recording"));
                    Logger.error(ResourceHelper.getString(
                            ResourceHelper.getStringId("m4399_record_msg_cap_error_recording"), what, extra));
                }
            });
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            stopSelf();
        }
        return false;
    }

    @Override
    public void onDestroy() {
        if (recorder != null) {
            // The path is read before the recorder is stopped and cleared, because the thumbnail
            // and dialog steps below still need it.
            final String outputPath = recorder.outputPath;
            recorder.stop();
            recorder = null;
            mediaProjection.stop();
            mediaProjection = null;

            executor.shutdownNow();

            // A thumbnail at position 0 is extracted only when the output file exists.
            if (FileUtils.exists(outputPath)) {
                getSdk().recordStore.extractThumbnail(outputPath, 0);
            }

            if (insufficientStorage) {
                // Posted 400 ms later through RecordManager. It stops the floating control, then
                // shows the size recorded so far, or 0 if the store has no record for the path,
                // coloured through an HTML font tag.
                getSdk().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        SuspensionController.getInstance().stop();
                        long recordSize = getSdk().recordStore.getRecord(outputPath) == null ? 0L :
                                new File(outputPath).length();
                        String size = "<font color='#27c089'>" + getSdk().recordStore.formatSize(recordSize) + "</font>";
                        showInsufficientStorageDialog(DeviceManager.getInstance().getActivity(),
                                getString(ResourceHelper.getStringId("m4399_record_insufficient_storage_space_content"), size));
                    }
                }, 400);
            }
        }

        if (notificationManager != null) {
            // The id is static, so this cancels the notification posted by
            // startForegroundNotification.
            notificationManager.cancel(notificationId);
            notificationManager = null;
        }

        // State 6 is left untouched; any other state becomes 2 when the service ends.
        if (getSdk().state != 6) {
            getSdk().state = 2;
        }
    }

    final RecordManager getSdk() {
        return RecordManager.getInstance();
    }

    /**
     * A synchronous space check in the video directory that reports SUCCESS or FAILURE to the
     * given callback.
     */
    final void checkRecordId(StorageGuard guard, @NonNull Callback<Void> callback) {
        if (guard.hasEnoughSpace(getSdk().recordStore.getVideoDir())) {
            callback.onResult(Result.SUCCESS);
            return;
        }
        callback.onResult(Result.FAILURE);
    }

    /**
     * The dialog cannot be cancelled by back or outside taps; only its positive button or the
     * close icon dismisses it.
     */
    private void showInsufficientStorageDialog(@NonNull Activity activity, String storageSize) {
        AbsDialog.DialogBuilder builder = new AbsDialog.DialogBuilder()
                .setWidthRes(ResourceHelper.getDimenId("m4399_dialog_width_medium"))
                .setLayout(ResourceHelper.getLayoutId("m4399_ope_insufficient_storage_space_dialog"))
                .setCancelable(false)
                .setPositiveButtonRes(
                        ResourceHelper.getStringId("m4399_record_insufficient_storage_space_positive_continue"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

        new ActionDialog(activity, builder) {
            @Override
            protected void bindBody() {
                setText(ResourceHelper.getId("m4399_record_id_check_content"), Html.fromHtml(storageSize));
                setTextRes(ResourceHelper.getId("m4399_record_id_check_tip"),
                        ResourceHelper.getStringId("m4399_record_insufficient_storage_space_tip"));
                setOnClick(ResourceHelper.getId("m4399_ope_id_ib_close"), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
            }
        }.show();
    }
}

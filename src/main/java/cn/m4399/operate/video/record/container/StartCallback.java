/*
 * Completes a resume once the storage check returns. With success and a live recorder, it restarts
 * the MediaRecorder, clears paused, sets the manager state to 4, and schedules StorageCheckTask on
 * the service executor. A failed check, a missing recorder or a start exception stops the floating
 * control. StorageCheckTask reaches the service through this callback's fields.
 */
package cn.m4399.operate.video.record.container;

import cn.m4399.operate.Callback;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.StorageGuard;
import cn.m4399.operate.UiHelper;
import cn.m4399.operate.video.record.sus.SuspensionController;
import model.Result;

import java.util.concurrent.TimeUnit;

class StartCallback implements Callback<Void> {
    final RecordService service;
    final StorageGuard guard;

    StartCallback(RecordService service, StorageGuard guard) {
        this.service = service;
        this.guard = guard;
    }

    @Override
    public void onResult(Result<Void> statusResult) {
        if (statusResult.isSuccess() && service.recorder != null) {
            try {
                service.recorder.recorder.start();
                service.paused = false;

                service.getSdk().state = 4;

                // First check after 5 minutes, then every 10 minutes, until the executor is shut
                // down.
                service.executor.scheduleAtFixedRate(new StorageCheckTask(this),
                        5, 10, TimeUnit.MINUTES);
            } catch (Exception e) {
                SuspensionController.getInstance().stop();

                UiHelper.showToast(ResourceHelper.getStringId("m4399_record_msg_error_recording"));
                e.printStackTrace();
            }
        } else {
            SuspensionController.getInstance().stop();
        }
    }
}

/*
 * When a storage check reports failure, flags the owning recording service as short of space and
 * stops it, so its destroy path reports the shortage to the user.
 */
package cn.m4399.operate.video.record.container;

import cn.m4399.operate.Callback;
import model.Result;

class FailureCallback implements Callback<Void> {

    final StorageCheckTask task;

    FailureCallback(StorageCheckTask task) {
        this.task = task;
    }

    @Override
    public void onResult(Result<Void> statusResult) {
        if (!statusResult.isSuccess()) {
            task.startCallback.service.insufficientStorage = true;
            task.startCallback.service.stopSelf();
        }
    }
}

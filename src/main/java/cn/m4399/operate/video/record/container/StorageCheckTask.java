package cn.m4399.operate.video.record.container;

/**
 * The periodic storage check of a running recording: each run asks the service whether the
 * required space is still free; FailureCallback stops the recording when it is not.
 */
class StorageCheckTask implements Runnable {
    final StartCallback startCallback;

    StorageCheckTask(StartCallback startCallback) {
        this.startCallback = startCallback;
    }

    @Override
    public void run() {
        startCallback.service.checkRecordId(startCallback.guard, new FailureCallback(this));
    }
}

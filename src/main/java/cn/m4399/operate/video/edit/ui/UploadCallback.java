/*
 * Runs once the engine load finishes. On success it opens the clip progress dialog with
 * ExportCallback; otherwise it reports failure to the original callback held by
 * SpaceCheckCallback.
 */
package cn.m4399.operate.video.edit.ui;

import cn.m4399.operate.Callback;
import model.Result;

class UploadCallback implements Callback<Void> {
    final SpaceCheckCallback spaceCheck;

    UploadCallback(SpaceCheckCallback spaceCheck) {
        this.spaceCheck = spaceCheck;
    }

    @Override
    public void onResult(Result<Void> result) {
        if (result.isSuccess()) {
            spaceCheck.fragment.showProgressDialog(
                    spaceCheck.spec,
                    new ExportCallback(this));
        } else {
            spaceCheck.callback.onResult(Result.FAILURE);
        }
    }
}

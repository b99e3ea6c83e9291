/*
 * Final step of the export chain. On success it records the exported spec as the fragment's
 * lastClip, so an identical later request skips clipping, then it forwards the result.
 */
package cn.m4399.operate.video.edit.ui;

import cn.m4399.operate.Callback;
import model.Result;

class ExportCallback implements Callback<Void> {
    final UploadCallback upload;

    ExportCallback(UploadCallback upload) {
        this.upload = upload;
    }

    @Override
    public void onResult(Result<Void> result) {
        if (result.isSuccess()) {
            upload.spaceCheck.fragment.lastClip = upload.spaceCheck.spec;
        }
        upload.spaceCheck.callback.onResult(result);
    }
}

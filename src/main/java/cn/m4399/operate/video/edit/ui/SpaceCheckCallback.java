/*
 * First step of the export chain, run after the storage check. On success it waits for the
 * fragment's engine to load and continues with UploadCallback; otherwise it reports failure to the
 * original callback.
 */
package cn.m4399.operate.video.edit.ui;

import cn.m4399.operate.Callback;
import model.Result;

class SpaceCheckCallback implements Callback<Void> {
    final VideoEditFragment fragment;
    final VideoEditFragment.ClipSpec spec;
    final Callback<Void> callback;

    SpaceCheckCallback(VideoEditFragment fragment, VideoEditFragment.ClipSpec spec, Callback<Void> callback) {
        this.fragment = fragment;
        this.spec = spec;
        this.callback = callback;
    }

    @Override
    public void onResult(Result<Void> result) {
        if (result.isSuccess()) {
            fragment.engine.awaitLoad(new UploadCallback(this));
        } else {
            callback.onResult(Result.FAILURE);
        }
    }
}

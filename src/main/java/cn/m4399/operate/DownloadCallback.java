package cn.m4399.operate;

import model.Result;

/**
 * Listener of a {@link FileDownloadTask}: the start, the progress as (downloaded bytes, total bytes),
 * and the completion, whose code is 0 when the file was downloaded and checked, -1 when it was
 * already there. Every step does nothing unless overridden.
 */
public abstract class DownloadCallback<T> {

    public void onStart() {
    }

    public void onProgress(long... values) {
    }

    public void onComplete(Result<T> result) {
    }
}

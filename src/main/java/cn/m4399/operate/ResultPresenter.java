package cn.m4399.operate;

import androidx.annotation.NonNull;

import model.Result;

/**
 * One step of a {@link ChainedHandler}: shows a result its own way, then hands it on through the
 * callback (or ends the pass by not calling it).
 */
public interface ResultPresenter<T> {
    void handleResult(@NonNull Result<T> result, @NonNull CompletionCallback<T> callback);
}

package cn.m4399.operate;

import androidx.annotation.NonNull;

import model.Result;

/**
 * Use a {@link CompletionCallback} to accept results from a method.
 *
 * @param <T> The type of data.
 */
public interface CompletionCallback<T> {

    /**
     * After completed the invoked method.
     * @param response The result
     */
    void onComplete(@NonNull Result<T> response);
}

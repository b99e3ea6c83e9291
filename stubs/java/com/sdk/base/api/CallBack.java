package com.sdk.base.api;

/**
 * Stand-in for the China Unicom one-key login SDK (a sign-in service, not served): the answer of a
 * request, success or failure.
 */
public interface CallBack<T> {
    void onSuccess(int code, String msg, int status, T response, String seq);

    void onFailed(int code, int status, String msg, String seq);
}

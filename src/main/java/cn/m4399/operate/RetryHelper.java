package cn.m4399.operate;

import model.Result;

/**
 * Readies a retry after a network failure: it may go ahead only once the device is connected.
 */
public class RetryHelper {

    public static void prepare(Callback<Void> callback) {
        if (ActivityUtils.isNetworkConnected()) {
            callback.onResult(new Result<Void>(Result.SUCCESS));
        } else {
            callback.onResult(new Result<Void>(Result.FAILURE));
        }
    }

    /**
     * Called before a failure window offers a retry. The check above keeps nothing between
     * windows, so there is nothing to clear.
     */
    public static void reset() {
    }
}

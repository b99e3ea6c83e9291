package cn.m4399.operate;

/**
 * Receives a time in milliseconds together with a zone string.
 */
public interface StatusCallback {

    void onResult(long timeMillis, String zone);
}

package cn.m4399.operate;

/**
 * Receives a status code together with its message.
 */
public interface StatusCallback {

    void onResult(long code, String message);
}

package cn.m4399.operate;

/**
 * Receives the outcome of a face verification: 200 passed, 201 limit reached, 184 no network,
 * any other code failed.
 */
public interface FaceVerifyListener {
    void onVerified(int status, String msg, String data);
}

package cn.m4399.operate;

/**
 * Common status callback.
 */
public interface StatusListener {
    /**
     * @param status Status
     */
    void onStatus(BusEvent status);
}

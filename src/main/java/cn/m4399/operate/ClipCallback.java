package cn.m4399.operate;

/**
 * Hears how a clip run by ClipExecutor goes: progress, a cancel, or its end.
 */
public interface ClipCallback {

    void onCancel();

    /**
     * @param progress the share done, 0 to 1.
     */
    void onProgress(float progress);

    void onFinish(boolean success, String message);
}

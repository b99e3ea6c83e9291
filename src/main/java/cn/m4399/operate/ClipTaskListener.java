package cn.m4399.operate;

/**
 * A {@link ClipCallback} that also hears when the clip starts.
 */
public interface ClipTaskListener extends ClipCallback {

    void onStart();
}

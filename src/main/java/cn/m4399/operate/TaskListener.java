package cn.m4399.operate;

/**
 * Listener of a background task: start, progress and completion. Every method does nothing unless
 * overridden, so a listener overrides only the steps it shows.
 *
 * <p>The upgrade tasks report progress as longs and their completion, success or failure, with a
 * code through {@link #onFailed}, which reaches {@link #onFinish}. The clip tasks report progress
 * as a fraction and end in {@link #onSuccess}, {@link #onError} or {@link #onCancel}.
 */
public abstract class TaskListener<T> {

    public void onStart() {
    }

    public void onProgress(long... values) {
    }

    /**
     * A single long value goes to {@link #onProgress(long...)}, not to the fraction form.
     */
    public void onProgress(long value) {
        onProgress(new long[]{value});
    }

    /**
     * The task finished; code 0 (or the task's own success code) is a success.
     */
    public void onFinish(int code, String message, T data) {
    }

    /**
     * The upgrade tasks end here whatever the outcome; the code tells success from failure.
     */
    public void onFailed(int code, String message, T data) {
        onFinish(code, message, data);
    }

    public void onProgress(float fraction) {
    }

    public void onSuccess(T result) {
    }

    public void onError(Throwable e) {
    }

    public void onCancel() {
    }
}

package cn.m4399.operate;

/**
 * Work run by {@link TaskExecutor2} on a pool thread, reporting through its listener.
 */
public interface Job<T> {
    void run(TaskListener<T> callback);
}

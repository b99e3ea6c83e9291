package cn.m4399.operate;

/**
 * Loads one piece of data and hands the result to the callback.
 */
public interface DataLoader<T> {
    void load(Callback<T> callback);
}

/*
 * Declares a single no-argument callback, onInitFinished, with no result.
 */
package cn.m4399.operate;

public interface InitListener {
    void onInitFinished();
}

package cn.m4399.operate;

/**
 * A user's action on a dialog, such as "retry".
 */
public interface ActionCallback {
    void onAction();
}

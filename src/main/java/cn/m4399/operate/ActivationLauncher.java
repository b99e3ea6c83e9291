package cn.m4399.operate;

/**
 * An activation check that holds login until it passes. {@link #start()} runs the check; the
 * callback hears success only once the check passes.
 */
public interface ActivationLauncher {
    void setCallback(Callback<Void> callback);

    void start();
}

package cn.m4399.operate.anti;

/**
 * Runs anti-addiction for the current user. DeviceManager creates it and starts it once the
 * remote config has loaded; the heartbeat and its dialogs are added by anti-addiction's own work.
 */
public class AntiAddictionManager {
    private boolean started;

    public AntiAddictionManager() {
    }

    public void start() {
        started = true;
    }
}

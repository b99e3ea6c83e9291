package com.unity3d.player;

/**
 * Stand-in for the Unity engine's permission helper: only the nested callback type that
 * app.permission.PermissionFragment tests for. A modal waiter gets its answers at once, on the
 * calling thread, where other callbacks are posted to their looper.
 */
public final class UnityPermissions {
    private UnityPermissions() {
    }

    public abstract static class ModalWaitForPermissionResponse implements IPermissionRequestCallbacks {
    }
}

package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

import app.permission.PermissionFragment;

/**
 * Stand-in for the Unity engine's permission helper: the engine's request call, which hands the
 * permission names to app.permission.PermissionFragment, and the nested callback type that the
 * fragment tests for. A modal waiter gets its answers at once, on the calling thread, where other
 * callbacks are posted to their looper.
 */
public final class UnityPermissions {
    private UnityPermissions() {
    }

    public static void requestUserPermissions(Activity activity, String[] permissions, IPermissionRequestCallbacks callbacks) {
        PermissionFragment fragment = new PermissionFragment(activity, callbacks);
        Bundle arguments = new Bundle();
        arguments.putStringArray("PermissionNames", permissions);
        fragment.setArguments(arguments);
        activity.getFragmentManager().beginTransaction().add(0, fragment).commit();
    }

    public abstract static class ModalWaitForPermissionResponse implements IPermissionRequestCallbacks {
    }
}

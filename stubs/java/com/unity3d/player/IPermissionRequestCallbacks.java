package com.unity3d.player;

/**
 * Stand-in for the Unity engine's permission callback interface (the engine is not part of this
 * project). Unity hands an implementation to app.permission.PermissionFragment.
 */
public interface IPermissionRequestCallbacks {
    void onPermissionGranted(String permission);

    void onPermissionDenied(String permission);

    void onPermissionDeniedAndDontAskAgain(String permission);
}

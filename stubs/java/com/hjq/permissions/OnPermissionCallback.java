package com.hjq.permissions;

import java.util.List;

/**
 * Stand-in for the XXPermissions library's callback (the library is not served): the two answers
 * that a permission request gives.
 */
public interface OnPermissionCallback {
    void onGranted(List<String> permissions, boolean allGranted);

    void onDenied(List<String> permissions, boolean doNotAskAgain);
}

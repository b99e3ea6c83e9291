/*
 * Turns one grant result into a callback, where -1 and 0 are Android's denied and granted
 * constants. Other values produce no callback.
 */
package app.permission;

import android.os.Build;

import com.unity3d.player.IPermissionRequestCallbacks;

class PermissionResultRunnable implements Runnable {
    private IPermissionRequestCallbacks callbacks;
    private String permission;
    private int grantResult;
    private boolean showRationale;

    PermissionResultRunnable(PermissionFragment fragment, IPermissionRequestCallbacks callbacks, String permission, int grantResult, boolean showRationale) {
        this.callbacks = callbacks;
        this.permission = permission;
        this.grantResult = grantResult;
        this.showRationale = showRationale;
    }

    public void run() {
        if (this.grantResult == -1) {
            // Below API 30, a denial with no rationale is reported as "don't ask again". From API
            // 30 on, every denial is reported as a plain denial.
            if (Build.VERSION.SDK_INT < 30 && !this.showRationale) {
                this.callbacks.onPermissionDeniedAndDontAskAgain(this.permission);
            } else {
                this.callbacks.onPermissionDenied(this.permission);
            }
        } else if (this.grantResult == 0) {
            this.callbacks.onPermissionGranted(this.permission);
        }
    }
}

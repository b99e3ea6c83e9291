/*
 * Closes a storage dialog when clicked and unregisters the lifecycle callback paired with it, so
 * storage is no longer re-checked on resume once the user has closed the dialog.
 */
package cn.m4399.operate;

import android.view.View;

class CloseClickListener implements View.OnClickListener {
    final StorageDialog dialog;
    final ActivityLifecycleAdapter callback;

    CloseClickListener(StorageDialog dialog, ActivityLifecycleAdapter callback) {
        this.dialog = dialog;
        this.callback = callback;
    }

    @Override
    public void onClick(View view) {
        // Dismiss dialog.
        dialog.dismiss();

        // Unbind lifecycle.
        dialog.activity.getApplication().unregisterActivityLifecycleCallbacks(callback);
    }
}

/*
 * Lifecycle listener tied to one StorageDialog. Whenever the dialog's activity resumes, for
 * instance on return from storage settings, it re-checks space; once there is enough, it dismisses
 * the dialog and unregisters itself. It also unregisters when that activity is destroyed.
 */
package cn.m4399.operate;

import android.app.Activity;

import androidx.annotation.NonNull;

class StorageRecheckCallback extends ActivityLifecycleAdapter {
    final StorageDialog dialog;

    StorageRecheckCallback(StorageDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        super.onActivityDestroyed(activity);
        // Events from other activities are ignored; only the dialog's own activity counts.
        if (dialog.activity == activity) {
            dialog.activity.getApplication().unregisterActivityLifecycleCallbacks(this);
        }
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        super.onActivityResumed(activity);
        if (dialog.activity == activity) {
            // Re-check the storage.
            if (dialog.guard.hasEnoughSpace(dialog.path)) {
                dialog.dismiss();

                dialog.activity.getApplication().unregisterActivityLifecycleCallbacks(this);
            }
        }
    }
}

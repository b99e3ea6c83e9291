/*
 * Low-storage dialog. Binding its body registers a StorageRecheckCallback with the application,
 * which re-checks space whenever the dialog's activity resumes. The close button dismisses the
 * dialog and unregisters that same callback.
 */
package cn.m4399.operate;

import android.app.Activity;

import app.ui.ActionDialog;
import app.ui.AbsDialog;

class StorageDialog extends ActionDialog {
    final StorageGuard guard;
    final Activity activity;
    final String path;

    @Override
    protected void bindBody() {
        final ActivityLifecycleAdapter recheckCallback = new StorageRecheckCallback(this);
        activity.getApplication().registerActivityLifecycleCallbacks(recheckCallback);

        setOnClick(ResourceHelper.getIdRes("m4399_ope_id_ib_close"),
                new CloseClickListener(this, recheckCallback));
    }

    /**
     * The first activity goes to the dialog base; activity1 is the one the recheck callback
     * compares against. StorageGuard passes the same activity for both.
     */
    StorageDialog(StorageGuard guard, Activity activity, AbsDialog.DialogBuilder builder,
                  Activity activity1, String path) {
        super(activity, builder);
        this.guard = guard;
        this.activity = activity1;
        this.path = path;
    }
}

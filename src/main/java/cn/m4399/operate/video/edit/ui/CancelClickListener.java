/*
 * Handles the clip dialog's cancel button by marking the dialog cancelled before cancelling the
 * task, so ClipListener can skip its failure toast.
 */
package cn.m4399.operate.video.edit.ui;

import android.view.View;

import cn.m4399.operate.ClipTask;

class CancelClickListener implements View.OnClickListener {
    final ClipProgressDialog dialog;
    final ClipTask task;

    CancelClickListener(ClipProgressDialog dialog, ClipTask task) {
        this.dialog = dialog;
        this.task = task;
    }

    @Override
    public void onClick(View v) {
        dialog.cancelled = true;
        task.cancel();
    }
}

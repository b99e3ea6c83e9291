/*
 * Progress dialog that starts the clip export itself once its body is bound, using the fragment's
 * ClipExecutor and the spec's range, and routes the task's events through ClipListener.
 */
package cn.m4399.operate.video.edit.ui;

import android.app.Activity;

import cn.m4399.operate.Callback;
import cn.m4399.operate.ClipExecutor;
import cn.m4399.operate.ClipTask;
import cn.m4399.operate.ResourceUtils;

import app.progress.ProgressDialog;
import app.ui.AbsDialog;

class ClipProgressDialog extends ProgressDialog {
    final VideoEditFragment fragment;
    final VideoEditFragment.ClipSpec spec;
    final Callback<Void> callback;
    /**
     * Stays false unless the cancel button sets it; ClipListener reads it to tell a user cancel
     * from a failure.
     */
    boolean cancelled = false;

    ClipProgressDialog(VideoEditFragment fragment,
                       Activity activity,
                       AbsDialog.DialogBuilder builder,
                       VideoEditFragment.ClipSpec spec,
                       Callback<Void> callback) {
        super(activity, builder);
        this.fragment = fragment;
        this.spec = spec;
        this.callback = callback;
    }

    @Override
    protected void bindBody() {
        super.bindBody();

        // A 10000-step bar gives progress fractions a resolution of 0.01 percent.
        setMax(10000);
        setProgress(0);

        ClipExecutor clipper = fragment.clipper;
        ClipTask task = clipper.cutVideo(
                spec.path, spec.startTime, spec.duration, spec.outputPath,
                new ClipListener(this)
        );
        // The cancel button stops the task handle returned by cutVideo.
        setOnClick(ResourceUtils.getId("m4399_ope_id_btn_cancel"), new CancelClickListener(this, task));
    }
}

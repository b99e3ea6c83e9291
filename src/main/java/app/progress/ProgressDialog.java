/*
 * Shows a progress bar and a percentage label inside an action dialog. setMax and setProgress
 * store the value and push it to the bar and the label. bindBody finds the bar and replays the
 * stored values, so values set before the body is bound still appear.
 */
package app.progress;

import android.app.Activity;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;

import app.ui.AbsDialog;
import app.ui.ActionDialog;
import cn.m4399.operate.ResourceHelper;

import java.util.Locale;

public class ProgressDialog extends ActionDialog {

    private int max = 100;
    private int progress = 0;
    private ProgressBar progressBar;

    public ProgressDialog(
            @NonNull Activity ownerActivity, AbsDialog.DialogBuilder builder) {
        super(ownerActivity, builder);
    }

    /**
     * Does nothing until bindBody has found the bar; the stored value is applied at that point.
     */
    private void updateMax() {
        if (progressBar != null) {
            progressBar.setMax(max);
        }
    }

    private void updateProgress() {
        if (progressBar != null) {
            progressBar.setProgress(progress);
        }
    }

    private void updatePercentText() {
        // The float cast keeps the fraction: progress 1 of max 3 gives 33.33, which rounds to 33.
        // A max of 0 shows 100 instead of dividing by zero.
        int percent = max == 0 ? 100 : Math.round(
                (float) progress * 100 / max
        );
        setText(
                ResourceHelper.getId("m4399_ope_id_tv_progress"),
                String.format(Locale.CHINA, "%d", percent) + "%"
        );
    }

    public void setMax(int max) {
        this.max = max;
        updateMax();
        updatePercentText();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        updateProgress();
        updatePercentText();
    }

    public int getMax() {
        return max;
    }

    @Override
    protected void bindBody() {
        progressBar = findViewById(
                ResourceHelper.getId("m4399_ope_id_pb_progress")
        );
        updateMax();
        updateProgress();
        updatePercentText();
    }
}

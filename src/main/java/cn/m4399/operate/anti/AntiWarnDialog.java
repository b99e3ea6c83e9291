/*
 * Shows an anti-addiction warning dialog built from an ActivityNotice. bindBody styles the title,
 * content and tips and sends their link-label clicks back to onResult, which hands the clicked
 * string to LinkHandler. While the dialog is up, the float ball is shown in ANTI mode and gets the
 * dialog's touch events. onStop dismisses that mode again, so show and dismiss stay paired over
 * the dialog's life.
 */
package cn.m4399.operate.anti;

import android.app.Activity;
import android.view.MotionEvent;

import androidx.annotation.NonNull;

import cn.m4399.operate.ActivityNotice;
import cn.m4399.operate.Callback;
import cn.m4399.operate.ResourceHelper;
import app.ui.AbsDialog;
import model.Result;
import cn.m4399.operate.component.AlignTextView;
import dialog.LinkHandler;
import floatball.FloatBall;
import cn.m4399.operate.provider.DeviceManager;

class AntiWarnDialog extends SecondaryDialog implements Callback<String> {
    private final ActivityNotice infoModel;

    AntiWarnDialog(Activity activity, ActivityNotice info, AbsDialog.DialogBuilder builder) {
        super(activity, builder);
        this.infoModel = info;
        // Taps outside do not close it. The owner activity is stored so onResult can pass it to
        // LinkHandler.
        setCanceledOnTouchOutside(false);
        setOwnerActivity(activity);
    }

    @Override
    protected void bindBody() {
        AlignTextView title = findViewById(ResourceHelper.getId("m4399_ope_id_atv_title"));
        AlignTextView destroy = findViewById(ResourceHelper.getId("m4399_ope_id_atv_destroy"));
        AlignTextView tip = findViewById(ResourceHelper.getId("m4399_ope_id_atv_tip"));

        title.setStyledText(infoModel.title, ResourceHelper.getColor("m4399_ope_color_333333"),
                4.5f, 16);
        destroy.setStyledText(infoModel.content,
                ResourceHelper.getColor("m4399_ope_color_ffa92d"), 4.0f, 14);
        tip.setStyledText(infoModel.tips,
                ResourceHelper.getColor("m4399_ope_color_bbbbbb"), 3.0f, 12);
        title.setOnALabelClick(this);
        destroy.setOnALabelClick(this);
        tip.setOnALabelClick(this);

        DeviceManager.getInstance().getCouponHolder().show(FloatBall.Mode.ANTI);
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // Each touch the dialog receives is also handed to the float ball before normal dialog
        // handling.
        DeviceManager.getInstance().getCouponHolder().dispatchTouch(event);
        return super.onTouchEvent(event);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The window is gone: the ball comes back once no other anti window shows.
        DeviceManager.getInstance().getCouponHolder().dismiss(FloatBall.Mode.ANTI);
    }

    @Override
    public void onResult(Result<String> data) {
        // The clicked label's string goes, together with this dialog, to LinkHandler, which
        // decides the jump.
        LinkHandler.handleJump(getOwnerActivity(), this, data.getData());
    }
}

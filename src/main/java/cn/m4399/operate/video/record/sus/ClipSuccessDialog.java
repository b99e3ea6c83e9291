/*
 * Shows a short-lived dialog at the top of the screen to report a successful clip. showClipSuccess
 * creates the dialog 3 seconds after it is called. Once shown, the dialog dismisses itself after
 * another 3 seconds unless the user has scrolled, and a scroll gesture dismisses it at once.
 * bindContent places the window below any notch. bindBody sets the elevation, the auto-dismiss
 * timer and the gesture detector. Any dismiss that closes the dialog restarts suspended recording,
 * except when the record state is 2 or 6.
 */
package cn.m4399.operate.video.record.sus;

import android.app.Activity;
import android.os.Build;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import cn.m4399.operate.CutoutInfo;
import cn.m4399.operate.OperateCore;
import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.video.record.container.RecordManager;

import app.ui.AbsDialog;

/**
 * 短暂显示的剪辑成功提示框
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
class ClipSuccessDialog extends AbsDialog {
    /**
     * Built in bindBody and fed every touch by onTouchEvent.
     */
    private GestureDetector gestureDetector;
    /**
     * Set by a scroll so the delayed auto-dismiss does nothing after the user has already swiped
     * the dialog away.
     */
    private boolean userScrolled;

    ClipSuccessDialog(@NonNull Activity activity, DialogBuilder builder) {
        super(activity, builder
                .setLayout(ResourceUtils.getLayoutId("m4399_record_sus_bubble_clip_success"))
                .setWidthRes(ResourceUtils.getDimenId("m4399_ope_record_dialog_width_big_elevation"))
                .setWindowAnimations(ResourceUtils.getStyleId("m4399.Operate.Anim.Record.ClipSuccess"))
                .setThemeRes(ResourceUtils.getStyleId("m4399.Operate.Theme.Dialog.Translucent.ClipSuccess")));
        // The owner activity is what dismiss hands to startSuspendRecord and what bindContent uses
        // for the notch height.
        setOwnerActivity(activity);
    }

    // 录屏状态不为 2 或 6 时，关闭后继续挂件录屏
    @Override
    public void dismiss() {
        int state = RecordManager.getInstance().getState();
        // Only the dismiss that closes the dialog restarts recording, not a later repeated one.
        if (isShowing() && state != 2 && state != 6) {
            RecordManager.getInstance().startSuspendRecord(getOwnerActivity());
        }
        super.dismiss();
    }

    @Override
    protected void bindContent() {
        applyWidth();
        Window window = getWindow();
        // 适配刘海屏
        WindowManager.LayoutParams lp = window.getAttributes();
        // For example, in landscape with a notch height of 80px and dp(20) of 60px, y becomes 140.
        // Without a notch, or in portrait, y is 60.
        lp.y = OperateCore.getInstance().getConfig().isLandscape() && CutoutInfo.getNotchType() != 0
                ? CutoutInfo.getNotchHeight(getOwnerActivity()) + ResourceUtils.dp(20) : ResourceUtils.dp(20);
        window.setAttributes(lp);
        // With TOP gravity, lp.y works as an offset from the top edge.
        window.setGravity(Gravity.TOP);
    }

    @Override
    protected void bindBody() {
        findViewById(ResourceUtils.getId("m4399_record_clip_success_ll")).setElevation(ResourceUtils.dp(4));
        // 3秒后若用户未滑动则自动关闭
        RecordManager.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!userScrolled) {
                    dismiss();
                }
            }
        }, 3000);

        // 设置绑定一个含有滑动事件的手势识别器
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                dismiss();
                // Setting this stops the pending timer from calling dismiss a second time.
                userScrolled = true;
                return true;
            }
        });
    }

    // 延迟3秒显示剪辑成功的弹框
    static void showClipSuccess(final Activity activity) {
        // There are two delays: 3 seconds before the dialog is created, then up to 3 seconds on
        // screen.
        RecordManager.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                ClipSuccessDialog clipSuccessDialog = new ClipSuccessDialog(activity, new AbsDialog.DialogBuilder());
                clipSuccessDialog.show();
            }
        }, 3000);
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // 交给手势识别器处理滑动关闭
        gestureDetector.onTouchEvent(event);
        // The event is only watched for scrolls; returning false reports it as not handled.
        return false;
    }
}

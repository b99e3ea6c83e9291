/*
 * A singleton that owns the floating recorder widget and its bubble tip for the current activity.
 * show either builds and attaches a new widget or updates an existing one. onEvent turns the
 * widget's status codes into RecordManager actions such as stopping, saving or opening the editor.
 * While a widget exists, the controller observes DeviceManager and reports an interruption when a
 * UserModel is published. stop and the editor path both go through detachSuspension, which clears
 * the callback, removes the window and the tip, and stops observing.
 */
package cn.m4399.operate.video.record.sus;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.RequiresApi;

import cn.m4399.operate.ActivityUtils;
import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.UiHelper;
import cn.m4399.operate.UserCenterUtils;
import cn.m4399.operate.VideoCutter;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.video.record.container.RecordManager;

import app.ui.AbsDialog;
import app.ui.ActionDialog;
import floatball.FloatBall;

import java.util.Observable;
import java.util.Observer;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class SuspensionController implements FloatingSuspensionView.Callback, Observer {
    private static final SuspensionController instance = new SuspensionController();

    /**
     * Non-null only between show and detachSuspension; a null value means there is no widget.
     */
    private FloatingSuspensionView suspensionView;
    /**
     * Created together with the widget in show and never reset, so callers reach it only when
     * suspensionView is non-null.
     */
    private BubbleTip bubbleTip;

    private static class MessageDialog extends ActionDialog {
        private final CharSequence message;

        /**
         * message is a string resource id, resolved once at construction.
         */
        public MessageDialog(Activity activity, AbsDialog.DialogBuilder builder, int message) {
            super(activity, builder);

            this.message = activity.getString(message);
        }

        @Override
        protected void bindBody() {
            ((TextView) findViewById(ResourceUtils.getId("m4399_component_stub_msg_view"))).setText(message);

            setOnClick(ResourceUtils.getId("m4399_ope_id_iv_close"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MessageDialog.this.dismiss();
                }
            });
        }
    }

    /**
     * 显示保存成功对话框，path 以高亮颜色显示在标题中
     */
    private void showSaveDialog(Activity activity, String path) {
        // The font tag wraps the path so that Html.fromHtml renders it in colour inside the title.
        path = "<font color='#27c089'>" + path + "</font>";

        MessageDialog dialog = new MessageDialog(activity, new AbsDialog.DialogBuilder()
                .setWidthRes(ResourceUtils.getDimenId("m4399_dialog_width_medium"))
                .setLayout(ResourceUtils.getLayoutId("m4399_record_sus_confirm_success_dialog"))
                .setTitle(Html.fromHtml(ResourceUtils.formatString(ResourceUtils.getStringId("m4399_record_suspension_dialog_title"), path)))
                .setNegativeButtonRes(ResourceUtils.getStringId("m4399_record_suspension_dialog_btn_positive"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        })
                .setPositiveButtonRes(ResourceUtils.getStringId("m4399_record_suspension_dialog_btn_negative"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                VideoCutter.cut(DeviceManager.getInstance().getActivity(),
                                        getContainer().recordStore.prepareVideoFile(false),
                                        getContainer().recordStore.generateVideoPath());
                            }
                        }), ResourceUtils.getStringId("m4399_record_suspension_dialog_msg_save"));
        dialog.show();
    }

    private void attachSuspension(boolean isCollapsed) {
        // 录屏前先关闭其他相关界面
        UserCenterUtils.sendCloseBroadcast(DeviceManager.getInstance().getActivity());
        DeviceManager.getInstance().getCouponHolder().show(FloatBall.Mode.RECORD);
        if (suspensionView.isAttached()) {
            return;
        }
        // The bubble tip is offered only for a collapsed widget.
        if (isCollapsed) {
            bubbleTip.showIfNeeded();
        }
        // The callback is set before attach, so the first touch after the view is added has a
        // receiver.
        suspensionView.setCallback(this);
        suspensionView.attach();
    }

    private void detachSuspension() {
        DeviceManager.getInstance().getCouponHolder().dismiss(FloatBall.Mode.RECORD);
        // With no widget, only the coupon holder is dismissed, so repeated calls are harmless.
        if (suspensionView != null) {
            suspensionView.setCallback(null);
            suspensionView.detach();
            bubbleTip.hide();
            // Clearing this field makes the next show build a fresh widget.
            suspensionView = null;
            DeviceManager.getInstance().removeObserver(this);
        }
    }

    // event 为挂件返回的状态码
    @Override
    public void onEvent(int event, String info) {
        RecordManager recordManager = getContainer();
        Activity activity = DeviceManager.getInstance().getActivity();
        switch (event) {
            case 1:
                // Only the exact text "true" stops the recording first. The widget is removed
                // before the editor opens.
                if (Boolean.TRUE.toString().equals(info)) {
                    recordManager.stopRecording(activity, true);
                }
                detachSuspension();
                recordManager.openEditor(activity);
                break;
            case 2:
                // The success dialog is created 3 seconds later, while the save for the info path
                // starts right away.
                ClipSuccessDialog.showClipSuccess(activity);
                recordManager.saveRecordedVideo(activity, info);
                break;
            case 3:
                // Here info is the saved path shown in the dialog title.
                showSaveDialog(activity, info);
                recordManager.stopRecording(activity, false);
                break;
            case 4:
                recordManager.startRecording(activity, false, false);
                break;
            case 5:
                UiHelper.showToast(ResourceUtils.getStringId("m4399_record_suspension_interrupt_save"));
                recordManager.stopRecording(activity, false);
                break;
            default:
                break;
        }
    }

    public void stop() {
        getContainer().markFinished();
        detachSuspension();
    }

    public void show(boolean collapsed) {
        if (suspensionView == null) {
            Activity activity = DeviceManager.getInstance().getActivity();
            if (ActivityUtils.isAlive(activity)) {
                // With suspensionView null, this only dismisses the coupon holder, which
                // attachSuspension then shows again.
                detachSuspension();
                // createRecorder's result is held as a FloatingSuspensionView, which is the view
                // that gets attached.
                suspensionView = new SuspensionView(activity, new SuspensionView.SuspensionState(), collapsed).createRecorder();
                bubbleTip = new BubbleTip(activity);
                attachSuspension(collapsed);
                DeviceManager.getInstance().addObserver(this);
            }
        } else if (collapsed) {
            suspensionView.startRotateAnimation();
        } else {
            suspensionView.resetState();
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        // Only UserModel notifications count as an interruption; other observable updates are
        // ignored.
        if (arg instanceof UserModel) {
            getContainer().onSuspendInterrupted(DeviceManager.getInstance().getActivity());
        }
    }

    @Override
    public void onTouch() {
        // bubbleTip exists only once show has created a widget, which this check guarantees.
        if (suspensionView != null) {
            bubbleTip.hide();
        }
    }

    public static SuspensionController getInstance() {
        return instance;
    }

    public boolean isShowing() {
        return suspensionView != null && suspensionView.isAttached();
    }

    public RecordManager getContainer() {
        return RecordManager.getInstance();
    }
}

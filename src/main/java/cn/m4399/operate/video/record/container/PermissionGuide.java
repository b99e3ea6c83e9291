/*
 * Decides, once per user id, whether to show an explanation dialog before the recording permission
 * screen opens. showPermissionGuide reads and clears a per-uid preference flag through
 * isFirstPermissionEnter. On later calls it goes straight to startOperateActivity, which launches
 * OperateActivity hosting RecordPermissionFragment. On the first call it builds an ActionDialog
 * whose body lists every PERMISSION_ITEMS row through addPermissionItem. Its positive button
 * continues to that same activity, while its close icon dismisses the dialog and reopens the
 * record menu instead. The flag is cleared as soon as it is read, so the dialog appears once per
 * uid even if the user only closes it.
 */
package cn.m4399.operate.video.record.container;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.RequiresApi;

import cn.m4399.operate.Prefs;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.UserCenterUtils;
import cn.m4399.operate.ViewInflater;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.DeviceManager;
import app.ui.AbsDialog;
import app.ui.ActionDialog;

/**
 * Permission guide dialog.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
class PermissionGuide {

    /**
     * Each row holds three resource ids in a fixed order: title string, description string, then
     * icon drawable. addPermissionItem reads them by index 0, 1 and 2, so a row with fewer than
     * three entries throws ArrayIndexOutOfBoundsException.
     */
    static final int[][] PERMISSION_ITEMS = {
            {
                    ResourceHelper.stringId("m4399_record_permission_audio_title"),
                    ResourceHelper.stringId("m4399_record_permission_audio_desc"),
                    ResourceHelper.drawableId("m4399_record_permission_audio")},
            {
                    ResourceHelper.stringId("m4399_record_permission_video_title"),
                    ResourceHelper.stringId("m4399_record_permission_video_desc"),
                    ResourceHelper.drawableId("m4399_record_permission_video")
            }};

    /**
     * <p><b>Describe:</b> 是否是第一次进入权限页面.</p>
     *
     * @return true if is first enter, or false.
     */
    private boolean isFirstPermissionEnter() {
        // The key includes the current user's uid, so each account keeps its own first-entry flag.
        String userName = "key_first_enter_permission_" + DeviceManager.getInstance().getUser().uid;
        // A missing key defaults to true, so a user who has never been recorded counts as entering
        // for the first time.
        boolean isFirst = Prefs.getBoolean(userName, true);
        // Reading has a side effect: the first call stores false, so two calls in a row return
        // true and then false. Callers must call this only once per decision.
        if (isFirst) {
            Prefs.putBoolean(userName, false);
        }
        return isFirst;
    }

    private void startOperateActivity(Activity activity) {
        UserCenterUtils.sendCloseBroadcast(activity);
        // Both extras use plain string keys that OperateActivity has to read under the same names.
        // The theme extra carries a style id and the fragment extra carries a class name.
        Intent intent = new Intent(activity, OperateActivity.class);
        intent.putExtra("AbsActivity.KEY_ACTIVITY_THEME", ResourceHelper.styleId("m4399.Operate.Theme.Activity.Translucent"));
        intent.putExtra("AbsActivity.KEY_ENTRY_FRAGMENT", RecordPermissionFragment.class.getName());
        activity.startActivity(intent);
    }

    /**
     * 添加权限说明列表项
     */
    View addPermissionItem(LinearLayout permissionContainer, int[] permissionItem,
                           boolean showLine) {
        // The inflated row is attached to the container before its fields are filled, so the
        // returned view already has a parent.
        View permissionView = ViewInflater.inflate(ResourceHelper.layoutId("m4399_record_permission_item"));
        permissionContainer.addView(permissionView);

        TextView tvTitle = permissionView.findViewById(ResourceHelper.viewId("m4399_record_id_micro_title"));
        tvTitle.setText(permissionItem[0]);
        TextView tvDesc = permissionView.findViewById(ResourceHelper.viewId("m4399_record_id_micro_desc"));
        tvDesc.setText(permissionItem[1]);
        ImageView icon = permissionView.findViewById(ResourceHelper.viewId("m4399_record_permission_iv_icon"));
        icon.setImageResource(permissionItem[2]);
        // The flag controls only whether the row is clickable; bindBody passes false for every
        // row.
        permissionView.setClickable(showLine);

        return permissionView;
    }

    void showPermissionGuide(final Activity activity) {
        // Calling isFirstPermissionEnter here consumes the flag, so every later call takes this
        // direct path.
        if (!isFirstPermissionEnter()) {
            startOperateActivity(activity);
            return;
        }

        // 首次进入时先展示权限提示
        new ActionDialog(activity, new AbsDialog.DialogBuilder()
                .setTitleRes(ResourceHelper.stringId("m4399_record_permission_open_title"))
                .setWidthRes(ResourceHelper.dimen("m4399_ope_dialog_width_304"))
                .setLayout(ResourceHelper.layoutId("m4399_record_permission_set_dialog"))
                .setPositiveButtonRes(ResourceHelper.stringId("m4399_record_suspension_pop_known"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The dialog is dismissed first, then the permission activity is
                                // started from the activity captured by showPermissionGuide.
                                dialogInterface.dismiss();
                                startOperateActivity(activity);
                            }
                        })) {

            @Override
            protected void bindBody() {
                LinearLayout permissions =
                        this.findViewById(ResourceHelper.viewId("m4399_record_permission_item"));
                // Rows are added in array order, one per PERMISSION_ITEMS entry.
                for (int[] permitItem : PERMISSION_ITEMS) {
                    addPermissionItem(permissions, permitItem, false);
                }
                setOnClick(ResourceHelper.viewId("m4399_ope_id_iv_close"), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();

                        // The close icon skips the permission activity and reopens the menu on the
                        // activity DeviceManager reports as current, not on the captured one.
                        RecordUtils.showMenu(DeviceManager.getInstance().getCurrentActivity());
                    }
                });
            }
        }.show();
    }
}

/*
 * Shows the recording help dialog and tracks, per user id, whether the user has already seen it.
 * Both the positive button and the close icon dismiss the dialog. Only on the first dismissal for
 * that uid do they open RecordMenuDialog, and isFirstEnter(true) clears the stored flag at that
 * point. RecordUtils.showMenu calls isFirstEnter(false) to read the flag without consuming it, so
 * the flag stays true until the help dialog is actually dismissed. In portrait the scroll area is
 * fixed at 154dp.
 */
package cn.m4399.operate.video.record.container;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import cn.m4399.operate.OperateCore;
import cn.m4399.operate.Prefs;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.provider.DeviceManager;
import app.ui.AbsDialog;
import app.ui.ActionDialog;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
class RecordHelpDialog extends ActionDialog {

    public RecordHelpDialog(@NonNull Activity activity, AbsDialog.DialogBuilder builder) {
        // The help layout is set on the caller's builder, replacing any layout the caller gave it.
        super(activity, builder.setLayout(ResourceHelper.layoutId("m4399_record_help_dialog")));
        // The owner activity is stored so the close handler can reopen the menu later through
        // getOwnerActivity.
        setOwnerActivity(activity);
    }

    static void showHelp(final Activity activity) {
        new RecordHelpDialog(activity,
                new AbsDialog.DialogBuilder()
                        .setTitleRes(ResourceHelper.stringId("m4399_record_menu_introduce_title"))
                        .setWidthRes(ResourceHelper.dimen("m4399_ope_dialog_width_304"))
                        .setPositiveButtonRes(ResourceHelper.stringId("m4399_record_menu_introduce_btn"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int i) {
                                        dialog.dismiss();
                                        // When help is reopened from the menu's help button, the
                                        // flag is already false, so dismissing it opens no second
                                        // menu.
                                        if (isFirstEnter(true)) {
                                            RecordUtils.RecordMenuDialog.open(activity);
                                        }
                                    }
                                })).show();
    }

    /**
     * With update false this only reads the flag. With update true, a first call returns true and
     * stores false, and each later call returns false.
     */
    static boolean isFirstEnter(boolean update) {
        String keyUserName = "key_first_enter_" + DeviceManager.getInstance().getUser().uid;
        boolean isFirst = Prefs.getBoolean(keyUserName, true);
        if (update && isFirst) {
            Prefs.putBoolean(keyUserName, false);
        }
        return isFirst;
    }

    @Override
    protected void bindContent() {
        super.bindContent();
        // The close icon follows the same rule as the positive button: it dismisses the dialog and
        // opens the menu only on the first entry.
        setOnClick(ResourceHelper.viewId("m4399_ope_id_iv_close"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RecordHelpDialog.this.dismiss();
                if (isFirstEnter(true)) {
                    RecordUtils.RecordMenuDialog.open(RecordHelpDialog.this.getOwnerActivity());
                }
            }
        });
    }

    @Override
    protected void bindBody() {
        ScrollView scroll = this.findViewById(ResourceHelper.viewId("m4399_record_help_scroll"));
        // The cast requires the scroll view's parent to be a FrameLayout; any other parent throws
        // ClassCastException.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) scroll.getLayoutParams();
        // Only portrait overrides the height, to 154dp converted to pixels. In landscape the
        // layout's own height is kept, and the params are reapplied either way.
        if (OperateCore.getInstance().getConfig().isPortrait()) {
            params.height = ResourceHelper.dip(154.0F);
        }
        scroll.setLayoutParams(params);
    }
}

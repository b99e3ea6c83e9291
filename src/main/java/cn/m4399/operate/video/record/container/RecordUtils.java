/*
 * Opens the recording main menu and wires its entries. showMenu sets state 1 and goes through the
 * help dialog on the first entry per uid; otherwise it opens RecordMenuDialog directly. The menu
 * counts records whose files still exist, shows the configured saved duration, and rebinds
 * whenever its window regains focus, so the figures stay current after screens opened over it
 * close. Its two recording entries each run a storage check and then call
 * RecordManager.startRecording with exclusiveWork true, differing only in autoSave. The quit entry
 * asks for confirmation and then stops the floating controller and the recording. Entries that
 * open another dialog over the menu first clear FLAG_DIM_BEHIND, which bindContent adds again.
 */
package cn.m4399.operate.video.record.container;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.SystemClock;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import cn.m4399.operate.Callback;
import cn.m4399.operate.ClickTrace;
import cn.m4399.operate.Logger;
import cn.m4399.operate.OperateCore;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.StorageGuard;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.video.record.sus.SuspensionController;
import model.Result;
import app.video.ui.MyVideosFragment;
import app.ui.AbsActivity;
import app.ui.AbsDialog;
import app.ui.MessageDialog;
import app.video.VideoRecord;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
class RecordUtils {

    /**
     * 打开录屏菜单，首次进入时先展示录屏说明
     */
    static void showMenu(final Activity activity) {
        // State 1 is written straight to the field, without the synchronized getter's lock.
        getRecordManager().state = 1;

        // Passing false only reads the flag; the help dialog clears it when it is dismissed.
        if (RecordHelpDialog.isFirstEnter(false)) {
            RecordHelpDialog.showHelp(activity);
        } else {
            RecordMenuDialog.open(activity);
        }
    }

    private static Activity getCurrentActivity() {
        return DeviceManager.getInstance().getCurrentActivity();
    }

    private static RecordManager getRecordManager() {
        return RecordManager.getInstance();
    }

    /**
     * Describe: Record main menu.
     */
    static class RecordMenuDialog extends AbsDialog {

        public RecordMenuDialog(@NonNull Context context, AbsDialog.DialogBuilder builder) {
            // Layout and width are always set on the given builder, so open can pass an empty
            // builder.
            super(context,
                    builder.setLayout(ResourceHelper.layoutId("m4399_record_menu_main_dialog"))
                            .setWidthRes(ResourceHelper.dimen("m4399_dialog_width_medium")));
            // The context is cast to Activity, so any other kind of context throws
            // ClassCastException.
            setOwnerActivity((Activity) context);
        }

        /**
         * Each call sets the label, then makes the prompt and arrow visible and sets the prompt
         * text.
         */
        private void setMenuItem(ViewGroup menuItem, int descId, String prompt) {
            ((TextView) menuItem.findViewById(ResourceHelper.viewId("m4399_record_id_menu_item_tv")))
                    .setText(descId);
            TextView promptView = (TextView) menuItem.findViewById(ResourceHelper.viewId("m4399_record_id_menu_prompt"));
            promptView.setVisibility(View.VISIBLE);
            promptView.setText(prompt);
            menuItem.findViewById(ResourceHelper.viewId("m4399_record_id_menu_arrow")).setVisibility(View.VISIBLE);
        }

        @Override
        protected void bindContent() {
            ViewGroup myVideoItem = this.findViewById(ResourceHelper.viewId("m4399_ope_id_record_menu_my_video"));
            // Each record is logged, but only records whose file still exists are counted. For
            // example, five stored records with two files deleted show a prompt of "3".
            VideoRecord[] records = getRecordManager().recordStore.getAllRecords();
            int availableCount = 0;
            for (VideoRecord record : records) {
                Logger.debugLong(record);
                if (getRecordManager().recordStore.recordFileExists(record)) {
                    availableCount++;
                }
            }

            // 多入口设置
            View entrance = this.findViewById(ResourceHelper.viewId("m4399_record_id_entrance_edit"));
            View ivEntrance = entrance.findViewById(ResourceHelper.viewId("m4399_id_record_menu_entrance_iv"));
            ivEntrance.setBackgroundResource(ResourceHelper.drawableId("m4399_record_menu_edit"));
            TextView entranceTvTitle = entrance.findViewById(ResourceHelper.viewId("m4399_id_record_menu_entrance_tv_title"));
            // The saved duration is wrapped in a coloured font tag and passed into the format
            // string, and Html.fromHtml then parses the result. A duration of 30 shows as a
            // coloured "30s".
            String duration = "<font color='#27c089'>" + RecordSettings.getSavedDuration() + "s</font>";
            entranceTvTitle.setText(Html.fromHtml(ResourceHelper.format(ResourceHelper.stringId(
                    "m4399_record_menu_cut_title"), duration)));
            TextView entranceTvDesc = entrance.findViewById(ResourceHelper.viewId("m4399_id_record_menu_entrance_tv_desc"));
            entranceTvDesc.setText(ResourceHelper.stringId("m4399_record_menu_cut_desc"));

            setMenuItem(myVideoItem, ResourceHelper.stringId("m4399_record_menu_my_video"),
                    String.valueOf(availableCount));

            ViewGroup settingsItem = this.findViewById(ResourceHelper.viewId("m4399_ope_id_record_menu_set"));
            // The settings prompt is formatted with the same saved duration as the cut entry's
            // title.
            setMenuItem(settingsItem, ResourceHelper.stringId("m4399_record_menu_set"),
                    ResourceHelper.format(ResourceHelper.stringId("m4399_record_menu_set_time"),
                            RecordSettings.getSavedDuration()));
            this.findViewById(ResourceHelper.viewId("m4399_ope_id_record_menu_set")).setBackgroundResource(
                    ResourceHelper.drawableId("m4399_ope_support_dialog_btn_single_bg"));

            LinearLayout entries = findViewById(ResourceHelper.viewId("m4399_record_id_ll_entrance"));
            // Portrait stacks the entries vertically; landscape lays them out side by side.
            entries.setOrientation(OperateCore.getInstance().getConfig().isPortrait() ? LinearLayout.VERTICAL
                    : LinearLayout.HORIZONTAL);

            // The dim flag is added on every bind, including the rebinds after a focus change,
            // which undoes clearWindowFlag.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

        @Override
        protected void bindBody() {
            setOnClick(ResourceHelper.viewId("m4399_id_record_menu_help"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The menu is not dismissed; dimming is cleared so that the help dialog shows
                    // over an undimmed menu.
                    clearWindowFlag();
                    RecordHelpDialog.showHelp(getOwnerActivity());
                }
            });

            setOnClick(ResourceHelper.viewId("m4399_id_record_menu_quit"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clearWindowFlag();
                    new MessageDialog(getOwnerActivity(),
                            new AbsDialog.DialogBuilder()
                                    .setTitleRes(ResourceHelper.stringId("m4399_record_menu_quit_title"))
                                    .setWidthRes(ResourceHelper.dimen("m4399_dialog_width_304"))
                                    .setPositiveButtonRes(ResourceHelper.stringId("m4399_record_menu_quit_btn_postive"),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // The positive button closes only the confirmation
                                                    // dialog and leaves the menu open.
                                                    dialog.dismiss();
                                                }
                                            })
                                    .setNegativeButtonRes(ResourceHelper.stringId("m4399_record_menu_quit_btn_negative"),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // The negative button stops the controller, stops
                                                    // recording without deleting the file, then closes
                                                    // both the confirmation dialog and the menu.
                                                    SuspensionController.getInstance().stop();
                                                    getRecordManager().stopRecording(getCurrentActivity(), false);
                                                    dialog.dismiss();
                                                    dismiss();
                                                }
                                            }), ResourceHelper.stringId("m4399_record_menu_quit_msg")) {
                        @Override
                        protected void bindBody() {
                            // The base layout is bound first, then margins are changed: the title
                            // gets a 28dp top margin and the message 6dp top and 10dp bottom.
                            super.bindBody();
                            TextView tvTitle = findViewById(ResourceHelper.viewId("m4399_id_tv_dialog_title"));
                            LinearLayout.LayoutParams params =
                                    (LinearLayout.LayoutParams) tvTitle.getLayoutParams();
                            params.setMargins(params.leftMargin, ResourceHelper.dip(28.0F),
                                    params.rightMargin, params.bottomMargin);
                            tvTitle.setLayoutParams(params);
                            TextView message = findViewById(ResourceHelper.viewId("m4399_component_tv_message"));
                            params = (LinearLayout.LayoutParams) message.getLayoutParams();
                            params.setMargins(params.leftMargin, ResourceHelper.dip(6.0F),
                                    params.rightMargin, ResourceHelper.dip(10.0F));
                            message.setLayoutParams(params);
                        }
                    }.show();
                }
            });

            // 录屏多入口：剪切录屏
            setOnClick(ResourceHelper.viewId("m4399_record_id_entrance_edit"),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            StorageGuard guard = new StorageGuard();
                            guard.checkStorage(getOwnerActivity(),
                                    getRecordManager().recordStore.getVideoDir(),
                                    new Callback<Void>() {
                                        @Override
                                        public void onResult(Result<Void> wrapped) {
                                            if (!wrapped.isSuccess()) {
                                                return;
                                            }
                                            // autoSave true sets the suspended flag, and
                                            // exclusiveWork true forces state 2 so the start
                                            // always passes its state check.
                                            getRecordManager().startRecording(getCurrentActivity(), true, true);
                                            ClickTrace.track(64);
                                            // The menu is dismissed only when the storage check
                                            // succeeds.
                                            dismiss();
                                        }
                                    });
                        }
                    });
            // 录屏多入口：前台录屏
            setOnClick(ResourceHelper.viewId("m4399_record_id_entrance_recording"),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            StorageGuard guard = new StorageGuard();
                            guard.checkStorage(getOwnerActivity(),
                                    getRecordManager().recordStore.getVideoDir(),
                                    new Callback<Void>() {
                                        @Override
                                        public void onResult(Result<Void> wrapped) {
                                            if (!wrapped.isSuccess()) {
                                                return;
                                            }
                                            // autoSave false here, so this recording resumes
                                            // without waiting for the dynamic load and is stopped
                                            // rather than saved when interrupted.
                                            getRecordManager().state = 2;
                                            getRecordManager().startRecording(getCurrentActivity(), false, true);
                                            ClickTrace.track(78);
                                            dismiss();
                                        }
                                    });
                        }
                    });

            // 我的视频，500ms 内的重复点击被忽略
            setOnClick(ResourceHelper.viewId("m4399_ope_id_record_menu_my_video"),
                    new View.OnClickListener() {
                        private long lastClickTime;

                        @Override
                        public void onClick(View v) {
                            long now = SystemClock.elapsedRealtime();
                            // Every click resets lastClickTime, even an ignored one. For example,
                            // clicks at 1000, 1300 and 1700 ms open the screen only at 1000,
                            // because each later click is within 500 ms of the one before.
                            if (now - lastClickTime > 500) {
                                AbsActivity.newBuilder(getOwnerActivity(), OperateActivity.class)
                                        .setFragment(MyVideosFragment.class)
                                        .start();
                            }
                            lastClickTime = now;
                        }
                    });

            // 设置菜单
            setOnClick(ResourceHelper.viewId("m4399_ope_id_record_menu_set"),
                    new View.OnClickListener() {

                        private long lastClickTime;


                        @Override
                        public void onClick(View v) {
                            long currentTime = SystemClock.elapsedRealtime();
                            // Same debounce as the video entry; the settings screen opens over the
                            // menu without dismissing it.
                            if (currentTime - lastClickTime > 500) {
                                clearWindowFlag();
                                RecordSettings.showSettings(getOwnerActivity());
                            }
                            lastClickTime = currentTime;
                        }
                    });
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            Window dialogWindow = getWindow();
            if (dialogWindow != null) {
                // The current window attributes are reapplied on every focus change, whether it is
                // gained or lost.
                dialogWindow.setAttributes(dialogWindow.getAttributes());
            }
            if (hasFocus) {
                // 重新获得焦点时刷新菜单内容
                bindContent();
            }
        }

        static void open(Activity activity) {
            // A fresh builder is enough because the constructor supplies the layout and width.
            new RecordMenuDialog(activity, new AbsDialog.DialogBuilder()).show();
        }

        private void clearWindowFlag() {
            // Removes only the dim flag; the next bindContent adds it again.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
    }
}

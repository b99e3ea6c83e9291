/*
 * Chooses and shows the verification dialog that matches a parsed VerifyModel. Model types 3, 2
 * and 4 open the click, block and Sm dialogs, and any other type opens the SMS dialog; each of
 * these gets the caller's callback. Type 5 reports a failure at once and shows a message dialog
 * with one action button.
 */
package cn.m4399.operate.account.verify;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

import app.ui.AbsDialog;
import app.ui.MessageDialog;
import cn.m4399.operate.Callback;
import cn.m4399.operate.SdkInfo;
import cn.m4399.operate.provider.DeviceManager;
import model.Result;

/**
 * 构建安全验证对话框。
 */
public class VerifyDialogs {
    public void showVerifyDialog(Activity activity,
                                 final VerifyModel model,
                                 String account,
                                 Callback<VerifyParams> callback) {
        final Dialog dialog;
        // VerifyModel.parse sets these types. For example, server type 0 with a url containing
        // click-get.html becomes 3, and server type 3 becomes 5.
        switch (model.type) {
            case 3:
                dialog = new ClickVerifyDialog(activity, model.url, callback);
                break;
            case 2:
                dialog = new BlockVerifyDialog(activity, model.url, callback);
                break;
            case 4:
                dialog = new SmVerifyDialog(activity, model.url, model.abId, callback);
                break;
            case 5:
                // The callback receives code 104 with the model's message before the button dialog
                // is shown.
                callback.onResult(new Result<VerifyParams>(104, false, model.message));
                dialog = buildButtonDialog(model);
                break;
            default:
                // 其余类型使用短信验证
                dialog = new SmsVerifyDialog(activity, account, callback);
        }
        try {
            // An exception from show is only printed, and the callback is not told about it.
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Dialog buildButtonDialog(final VerifyModel model) {
        // Uses the DeviceManager's current activity, not the one passed to showVerifyDialog.
        Activity activity = DeviceManager.getInstance().getActivity();
        Dialog dialog = new MessageDialog(activity, new AbsDialog.DialogBuilder()
                .setTitle(model.content)
                .setPositiveButton(model.buttonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // kill_process closes the dialog, ends the game through the anti-addiction
                        // module and quits. exit_popup only closes the dialog, and any other
                        // action leaves it open.
                        if (model.buttonAction.equals("kill_process")) {
                            dialog.dismiss();
                            DeviceManager.getInstance().getAntiAddiction().exitGame();
                            SdkInfo.quitGame(DeviceManager.getInstance().getActivity());
                        } else if (model.buttonAction.equals("exit_popup")) {
                            dialog.dismiss();
                        }
                    }
                }));

        return dialog;
    }
}

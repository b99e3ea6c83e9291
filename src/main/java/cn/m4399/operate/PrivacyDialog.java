package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;

import app.ui.AbsDialog;
import app.ui.MessageDialog;

/**
 * The privacy notice shown at init: the server's title and text, and one button that closes it.
 */
public class PrivacyDialog extends MessageDialog {

    public PrivacyDialog(Activity activity, String title, String content, String buttonText) {
        super(activity, new AbsDialog.DialogBuilder()
                .setTitle(title)
                .setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }), content);
    }
}

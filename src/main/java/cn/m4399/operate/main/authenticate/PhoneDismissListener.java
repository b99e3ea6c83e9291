/*
 * Reports the phone dialog's stored result code and message to its flow callback on dismiss,
 * whether a page result or the user closed the dialog.
 */
package cn.m4399.operate.main.authenticate;

import android.content.DialogInterface;

class PhoneDismissListener implements DialogInterface.OnDismissListener {
    final PhoneAuthDialog dialog;

    PhoneDismissListener(PhoneAuthDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        dialog.callback.onResult(dialog.resultCode, dialog.resultMessage);
    }
}

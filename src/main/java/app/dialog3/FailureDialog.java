/*
 * A message dialog that reports a failure and can't be dismissed by cancel; its retry button calls
 * the supplied action callback. As a result presenter it shows itself for any unsuccessful result.
 * Otherwise it hides itself if visible and passes the result on.
 */
package app.dialog3;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.annotation.NonNull;

import model.Result;
import app.ui.AbsDialog;
import app.ui.MessageDialog;

import cn.m4399.operate.ActionCallback;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.CompletionCallback;
import cn.m4399.operate.ResultPresenter;

public class FailureDialog<T> extends MessageDialog implements ResultPresenter<T> {

    public FailureDialog(@NonNull Activity activity, @NonNull ActionCallback callback) {
        super(activity, new AbsDialog.DialogBuilder()
                .setWidthRes(ResourceHelper.getDimenId("m4399_dialog_width_304"))
                .setTitleRes(ResourceHelper.getStringId("m4399_ea_al_result_handler_failure_dialog_title"))
                .setCancelable(false)
                .setPositiveButtonRes(ResourceHelper.getStringId("m4399_action_retry"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                callback.onAction();
                            }
                        }), ResourceHelper.getStringId("m4399_ea_al_result_handler_failure_dialog_message")
        );
    }

    @Override
    public void handleResult(@NonNull Result<T> result, @NonNull CompletionCallback<T> callback) {
        // A failed result never reaches the completion callback; the caller is expected to try
        // again through the retry action.
        if (!result.isSuccess()) {
            show();
        } else {
            if (isShowing()) {
                dismiss();
            }
            callback.onComplete(result);
        }
    }
}

/*
 * The parent network-error dialog with a retry button that calls the supplied action. As a result
 * presenter it handles only network errors itself and passes every other result, failures
 * included, to the completion callback.
 */
package app.dialog3;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.annotation.NonNull;

import model.Result;
import app.ui.AbsDialog;

import cn.m4399.operate.ActionCallback;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.CompletionCallback;
import cn.m4399.operate.ResultPresenter;
import cn.m4399.operate.UiHelper;

public class NetworkErrorDialog<T> extends dialog.NetworkErrorDialog implements ResultPresenter<T> {

    public NetworkErrorDialog(@NonNull Activity activity, @NonNull ActionCallback callback) {
        super(activity, new AbsDialog.DialogBuilder()
                .setPositiveButtonRes(ResourceHelper.getStringId("m4399_action_retry")
                        , new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                callback.onAction();
                            }
                        }));
    }

    @Override
    public void handleResult(@NonNull Result<T> result, @NonNull CompletionCallback<T> callback) {
        if (result.isNetworkError()) {
            // When the dialog is already up, a repeated network error shows a toast instead of
            // showing the dialog again.
            if (isShowing()) {
                UiHelper.showToast(ResourceHelper.getStringId("m4399_ope_network_error"));
            } else {
                show();
            }
        } else {
            if (isShowing()) {
                dismiss();
            }
            callback.onComplete(result);
        }
    }
}

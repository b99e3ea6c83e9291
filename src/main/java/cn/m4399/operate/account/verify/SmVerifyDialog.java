/*
 * Runs a web-page verification inside a SupportFragment dialog and receives its result through a
 * JavaScript bridge named SmJsInterface. A passing result goes to the callback as type 2 params
 * and closes the dialog. Closing the dialog any other way reports a cancelled result instead.
 */
package cn.m4399.operate.account.verify;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import app.ui.AbsDialog;
import cn.m4399.operate.Callback;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.UiHelper;
import cn.m4399.operate.Logger;
import dialog.SupportFragment;
import model.Result;

import org.json.JSONException;
import org.json.JSONObject;

public class SmVerifyDialog extends SupportFragment {

    private final String abId;
    protected final Callback<VerifyParams> callback;

    public SmVerifyDialog(
            @NonNull Activity owner,
            String url,
            String abId,
            Callback<VerifyParams> callback
    ) {
        super(owner,
                url,
                new AbsDialog.DialogBuilder().setTitleRes(ResourceHelper.stringId("m4399_ope_verify_dialog_title")));

        this.abId = abId;
        this.callback = callback;
    }

    /**
     * Every dismiss through this override sends result code 3 with the cancelled text, so the
     * success path bypasses it.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        callback.onResult(
                new Result<VerifyParams>(3, false,
                        ResourceHelper.stringId("m4399_ope_verify_cancelled"))
        );
    }

    @Override
    protected void bindBody() {
        super.bindBody();
        addJsInterface(new SmJsInterface(), "SmJsInterface");
    }

    @Keep
    private class SmJsInterface {
        private static final String VERIFY_TYPE = "2";

        /**
         * Errors from the page are only logged and toasted; the dialog stays open and the callback
         * is not called.
         */
        @JavascriptInterface
        public void onError(String code, String msg) {
            Logger.debugLongFormatted("******> validate failed: %s, %s", code, msg);
            UiHelper.showToastText(msg);
        }

        @JavascriptInterface
        public void onSuccess(String res) {
            try {
                JSONObject data = new JSONObject(res);
                boolean pass = data.optBoolean("pass");
                // A false or missing pass value leaves the dialog open with no result.
                if (pass) {
                    VerifyParams params = new VerifyParams()
                            .addParam("rid", data.optString("rid"))
                            .addParam("pass", String.valueOf(data.optBoolean("pass")))
                            .addParam("ab_id", abId)
                            .addParam("type", VERIFY_TYPE);

                    callback.onResult(new Result<VerifyParams>(Result.SUCCESS, params));

                    // Calls the parent dismiss directly, skipping this class's override, so the
                    // caller does not also get the cancelled result after a success.
                    SmVerifyDialog.super.dismiss();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                UiHelper.showToast(ResourceHelper.stringId("m4399_network_error_parse"));
            }
        }
    }
}

/*
 * Asks the upgrade endpoint whether a newer build exists, posting the device parameter map plus
 * the current SDK version code. checkUpgrade waits for the answer and returns it directly, and
 * fills in the source and download directories only when the response parsed as a success.
 * requestUpgradeCheck sends the same request through a callback and passes codes 10501, 610 and
 * 200 on to the caller. Any other code opens a retry dialog whose button sends the request again,
 * so the caller's callback fires only once one of those three codes arrives.
 */
package cn.m4399.operate.main.upgrade;

import android.app.Activity;
import android.content.DialogInterface;

import model.Result;
import app.ui.AbsDialog;
import app.ui.MessageDialog;

import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.Callback;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.SdkInfo;
import cn.m4399.operate.support.network.HttpRequest;

import java.util.HashMap;

class UpgradeChecker {

    /**
     * Unlike requestUpgradeCheck, this returns the parsed result instead of taking a callback, and
     * it also sends the apk md5 as md5File.
     */
    static Result<UpgradeModel> checkUpgrade(String sourceDir, String md5, String downloadDir) {
        HashMap<String, String> params = DeviceManager.getInstance().getParamsMap();
        params.put("versioncode", String.valueOf(SdkInfo.getVersionCode()));
        // APK Md5
        params.put("md5File", md5);

        Result<UpgradeModel> parsed = HttpRequest.post()
                .url("https://m.api.example/openapiv2/check-upgrade.html")
                .addBodyParams(params)
                .executeAs(UpgradeModel.class);

        UpgradeModel model;
        if (parsed.success()) {
            model = parsed.data();
            // setDownloadDir goes last because it inspects local files using fields that parse
            // filled in (package name, md5 values, version code). It returns nothing, so the chain
            // ends there.
            model.setSourceDir(sourceDir).setSourceMd5(md5)
                    .setDownloadDir(downloadDir);
        } else {
            // for unsuccessful result.
            model = new UpgradeModel();
        }

        // The returned result keeps parsed's status, and the model carries the same code and
        // message, even the empty one built on failure, so callers can read them from either
        // object.
        return new Result<>(parsed, model.setCode(parsed.code())
                .setMessage(parsed.message()));
    }

    /**
     * Each retry tap dismisses the dialog and sends the request again with the same callback, and
     * nothing limits how often this loop repeats.
     */
    private void showCheckError(String msg, final Callback<UpgradeModel> callback) {
        Activity activity = DeviceManager.getInstance().getActivity();

        // Notify to retry to check upgrade once
        MessageDialog dialog = new MessageDialog(activity, new AbsDialog.DialogBuilder()
                .setTitleRes(ResourceHelper.string("m4399_ope_upd_check_error"))
                .setPositiveButtonRes(ResourceHelper.string("m4399_action_retry"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                requestUpgradeCheck(callback);
                            }
                        }), msg);
        dialog.show();
    }

    /**
     * Unlike checkUpgrade, this sends no md5 and sets no directories on the model.
     */
    void requestUpgradeCheck(final Callback<UpgradeModel> callback) {
        HashMap<String, String> params = DeviceManager.getInstance().getParamsMap();
        params.put("versioncode", String.valueOf(SdkInfo.getVersionCode()));

        HttpRequest.post()
                .url("https://m.api.example/openapiv2/check-upgrade.html")
                .addBodyParams(params)
                .sendAs(UpgradeModel.class, new Callback<UpgradeModel>() {
                    @Override
                    public void onResult(Result<UpgradeModel> parsed) {
                        final int code = parsed.code();

                        // 10501 and 610 reach the caller as answers alongside 200, and only other
                        // codes are treated as a failed check.
                        if (code == 10501 ||code == 610 || code == 200) {
                            UpgradeModel model;
                            if (parsed.success()) {
                                model = parsed.data();
                            } else {
                                // code == 10501 || 610
                                model = new UpgradeModel();
                            }
                            // applyResponse copies the code and message onto the model, so the
                            // caller can branch on them, for example through isResponseOk.
                            model.applyResponse(parsed);
                            callback.onResult(new Result<>(parsed, model));
                        } else {
                            // Upgrade check failed. We still let the user to request again.
                            showCheckError(parsed.message(), callback);
                        }
                    }
                });
    }
}

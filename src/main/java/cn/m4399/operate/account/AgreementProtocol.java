/*
 * Decides whether the user must agree to a changed protocol and reports each agreement to the
 * server. checkProtocol compares the protocol text saved in Prefs with the text in the remote
 * config. When they differ or nothing is saved, it posts a protocol-notice request and, on a
 * parsed answer, shows ProtocolDialog; otherwise it reports success at once. Agreeing in either
 * dialog stores the text and calls submitAgreement. The response sets the static sAgreed flag,
 * which retryAgreeProtocol uses to resend the saved text at most three times between calls to
 * reset.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;

import cn.m4399.operate.ActivityUtils;
import cn.m4399.operate.Callback;
import cn.m4399.operate.CodeCheckMatcher;
import cn.m4399.operate.Prefs;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.ResponseParser;
import cn.m4399.operate.UiHelper;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.provider.RemoteConfig;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.support.component.MaxHeightScrollView;
import cn.m4399.operate.support.network.HttpRequest;
import cn.m4399.operate.support.network.HttpResponse;

import dialog.LinkHandler;
import model.Result;
import app.ui.AbsDialog;
import app.ui.ActionDialog;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class AgreementProtocol {
    /**
     * Counts resends made by retryAgreeProtocol since the last reset; resending stops once it
     * reaches 3.
     */
    private static int sRetryCount = 0;
    /**
     * True after a submit whose response is ok but not a success, meaning a resend is still
     * wanted; false after a success or a reset.
     */
    private static boolean sAgreed = false;

    private static class ProtocolInfo implements ResponseParser {
        private String title;
        private String content;
        /**
         * The empty default keeps the label non-null when buttons is absent or empty; the dialog
         * treats empty and null labels alike.
         */
        private String cancelName = "";
        private String cancelFunc;
        private String okName = "";
        private String okFunc;
        private String read;

        @Override
        public boolean isSuccess(int httpStatus, JSONObject body) {
            return new CodeCheckMatcher()
                    .expect(200, "code")
                    .require("result")
                    .matches(body);
        }

        @Override
        public void parse(JSONObject data) {
            title = data.optString("title");
            content = data.optString("content");
            read = data.optString("read");
            JSONArray array = data.optJSONArray("buttons");
            if (array != null) {
                // With two or more entries, the first is the ok button and the second the cancel
                // button, and any further entries are ignored. A single entry fills only the
                // cancel button, leaving okName empty and okFunc null.
                if (array.length() > 1) {
                    JSONObject okObject = array.optJSONObject(0);
                    JSONObject cancelObject = array.optJSONObject(1);
                    okName = okObject.optString("name");
                    okFunc = okObject.optString("func");
                    cancelName = cancelObject.optString("name");
                    cancelFunc = cancelObject.optString("func");
                } else if (array.length() > 0) {
                    JSONObject cancelObject = array.optJSONObject(0);
                    cancelName = cancelObject.optString("name");
                    cancelFunc = cancelObject.optString("func");
                }
            }
        }

    }

    private static class ProtocolDialog extends ActionDialog implements Callback<String> {
        private final ProtocolInfo info;

        private ProtocolDialog(Activity activity, final ProtocolInfo info,
                final Callback<Void> callback) {
            super(
                    activity,
                    new AbsDialog.DialogBuilder()
                            .setLayout(ResourceHelper.getLayout("m4399_ope_account_agreement_dialog"))
                            .setWidthRes(ResourceHelper.getDimen("m4399_dialog_width_medium"))
                            .setNegativeButton(TextUtils.isEmpty(info.okName) ? null :
                                            Html.fromHtml(info.okName),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog,
                                                final int which) {
                                            handleAction(info.okFunc, dialog, callback);
                                        }
                                    })
                            .setPositiveButton(TextUtils.isEmpty(info.cancelName) ? null :
                                            Html.fromHtml(info.cancelName),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog,
                                                final int which) {
                                            handleAction(info.cancelFunc, dialog, callback);
                                        }
                                    })
            );

            setOwnerActivity(activity);
            this.info = info;
            // Set as soon as the dialog is built; only the ok action clears it.
            Prefs.putBoolean("key_need_agree", true);
        }

        private static void handleAction(String action, final DialogInterface dialog,
                final Callback<Void> callback) {
            // The action mapping is the same as in AgreementDialog.handleAction, but ok reads
            // config.protocol directly; checkProtocol builds this dialog only after checking that
            // both config and protocol are non-null.
            switch (action) {
                case "ok":
                    // If the SDK's current activity is no longer alive, a toast is shown, the
                    // dialog stays open and no result is sent.
                    if (!ActivityUtils.isAlive(DeviceManager.getInstance().getActivity())) {
                        UiHelper.showToastText(
                                ResourceHelper.getString("m4399_ope_share_pic_down_error"));
                        return;
                    }
                    dialog.dismiss();
                    Prefs.putString("key_auth_agreement_protocol",
                            DeviceManager.getInstance().getConfig().protocol.content);
                    //已同意，不再需要弹窗
                    Prefs.putBoolean("key_need_agree", false);
                    DeviceManager.getInstance().clearDevice();
                    AgreementProtocol.submitAgreement(
                            DeviceManager.getInstance().getConfig().protocol.content);
                    callback.onResult(Result.SUCCESS);
                    break;
                case "cancel":
                    dialog.dismiss();
                    // Code 1 is also what checkProtocol returns when the config or protocol is
                    // missing.
                    callback.onResult(new Result<Void>(
                            1,
                            false,
                            ResourceHelper.getString("m4399_ope_account_login_disagreement")
                    ));
                    break;
                case "kill_process": //结束游戏
                    dialog.dismiss();
                    callback.onResult(new Result<Void>(
                            5,
                            false,
                            ResourceHelper.getString("m4399_ope_quit_game")
                    ));
                    break;
            }
        }

        @Override
        protected void bindBody() {
            MaxHeightScrollView msv = (MaxHeightScrollView) findViewById(
                    ResourceHelper.getId("m4399_ope_id_msv_read"));
            // Limits the footer scroll area to 70 dp in pixels, e.g. 140 px at density 2.0.
            msv.setMaxHeightIntValue(
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70,
                            ResourceHelper.getResources().getDisplayMetrics()));
            AlignTextView titleView = (AlignTextView) findViewById(
                    ResourceHelper.getId("m4399_ope_id_atv_title"));
            AlignTextView contentView =
                    (AlignTextView) findViewById(ResourceHelper.getId("m4399_ope_id_atv_content"));
            AlignTextView readView =
                    (AlignTextView) findViewById(ResourceHelper.getId("m4399_ope_id_atv_read"));
            titleView.setStyledText(info.title,
                    ResourceHelper.getColor("m4399_ope_color_333333"), 4.5f, 16);
            contentView.setStyledText(info.content,
                    ResourceHelper.getColor("m4399_ope_color_333333"), 4.0f, 14);
            readView.setStyledText(info.read,
                    ResourceHelper.getColor("m4399_ope_color_666666"), 4.0f, 10);

            titleView.setOnALabelClick(this);
            contentView.setOnALabelClick(this);
            readView.setOnALabelClick(this);
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            super.onWindowFocusChanged(hasFocus);
            //先隐藏占位视图，500 毫秒后再显示
            final View view = findViewById(
                    ResourceHelper.getId("m4399_ope_id_agreement_placeholder"));
            // Each focus change, gained or lost, hides the placeholder and shows it again 500 ms
            // later.
            view.setVisibility(View.GONE);
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.setVisibility(View.VISIBLE);
                }
            }, 500);
        }

        @Override
        public void onResult(Result<String> result) {
            LinkHandler.handleJump(getOwnerActivity(), ProtocolDialog.this,
                    result.getData());
        }
    }

    public static void checkProtocol(final Activity activity, final Callback<Void> callback) {
        // The empty default makes a first run always count as a changed protocol.
        String oldProtocol = Prefs.getString("key_auth_agreement_protocol", "");
        RemoteConfig configInfo = DeviceManager.getInstance().getConfig();
        // A missing config or protocol fails with code 1, the same result as a refusal, and no
        // request is sent.
        if (null == configInfo) {
            callback.onResult(
                    new Result<Void>(1, false, ResourceHelper
                            .getString("m4399_ope_account_login_disagreement")));
            return;
        }
        if (null == configInfo.protocol) {
            callback.onResult(
                    new Result<Void>(1, false, ResourceHelper
                            .getString("m4399_ope_account_login_disagreement")));
            return;
        }

        String newProtocol = configInfo.protocol.content;
        // E.g. saved "v1 text" and config "v2 text" differ, so the server is asked; equal
        // non-empty texts skip the request and succeed at once.
        if (TextUtils.isEmpty(oldProtocol) || !oldProtocol.equals(newProtocol)) {
            HashMap<String, String> param = DeviceManager.getInstance().getParamsMap();
            // The request sends the previously agreed text, not the new one, together with type 1
            // and the common device parameters.
            param.put("type", "1");
            param.put("protocol", oldProtocol);
            HttpRequest.post()
                    .url("https://m.openapi.example/openapiv2/protocol-notice.html")
                    .addParams(param)
                    .sendAs(ProtocolInfo.class, new Callback<ProtocolInfo>() {
                        @Override
                        public void onResult(Result<ProtocolInfo> result) {
                            // A successful parse shows the dialog, and the final result then comes
                            // from its buttons. Otherwise, a failed match whose code is still 200
                            // counts as success, and anything else as failure.
                            if (result.isSuccess()) {
                                new ProtocolDialog(activity, result.getData(), callback).show();
                            } else {
                                callback.onResult(
                                        result.getCode() == 200 ? Result.SUCCESS :
                                                Result.FAILURE);
                            }
                        }
                    });
        } else {
            callback.onResult(Result.SUCCESS);
        }
    }

    /**
     * Posts the agreed text along with the current user's uid. The response only updates sAgreed
     * and may trigger a resend; nothing is reported back to the caller.
     */
    static void submitAgreement(String protocol) {
        HashMap<String, String> param = DeviceManager.getInstance().getParamsMap();
        param.put("protocol", protocol);
        param.put("uid", DeviceManager.getInstance().getUser().uid);
        HttpRequest.post().url("https://m.openapi.example/openapiv2/protocol-agree.html").addParams(param).send(new Callback<HttpResponse>() {
            @Override
            public void onResult(Result<HttpResponse> result) {
                // Success ends retrying. A response that is ok but not a success sets sAgreed, and
                // it resends only when sRetryCount is already above 0, so the first resend has to
                // come from a call to retryAgreeProtocol.
                if (result.isSuccess()) {
                    sAgreed = false;
                } else if (result.isOk()) {
                    sAgreed = true;
                    if (sRetryCount > 0) {
                        retryAgreeProtocol();
                    }
                }
            }
        });
    }

    /**
     * Starts the resubmission state over, as a new login begins.
     */
    static void reset() {
        // After this, retryAgreeProtocol does nothing until a submit response sets sAgreed again.
        sRetryCount = 0;
        sAgreed = false;
    }

    static void retryAgreeProtocol() {
        // Trace: an ok-but-unsuccessful submit sets sAgreed. A call here resends and raises the
        // count to 1, and each later response of the same kind resends again, giving counts 2 and
        // 3. At 3 the check fails, so at most three resends happen per reset.
        if (sAgreed && sRetryCount < 3) {
            // Resends the text saved at agreement time rather than a value passed in.
            String oldProtocol = Prefs.getString("key_auth_agreement_protocol", "");
            submitAgreement(oldProtocol);
            sRetryCount++;
        }
    }
}

/*
 * Shows the agreement text returned by the login-label request and turns the button the user
 * presses into a Callback<Void> result. Each button's label and action string come from
 * AgreementInfo. handleAction maps the action to success, a code-1 refusal or a code-5 quit
 * result; on agreement it also stores the protocol text, clears the device and submits the
 * agreement. Links tapped in the title, body or footer text come back through onResult and are
 * opened by LinkHandler. The need-agree flag in Prefs is set when the dialog is built and is
 * cleared only by agreement.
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
import cn.m4399.operate.Prefs;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.UiHelper;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.provider.RemoteConfig;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.support.component.MaxHeightScrollView;

import dialog.LinkHandler;
import model.Result;
import app.ui.AbsDialog;
import app.ui.ActionDialog;

class AgreementDialog extends ActionDialog implements Callback<String> {
    private final AgreementInfo info;

    AgreementDialog(Activity activity, final AgreementInfo info,
            final Callback<Void> callback) {
        super(
                activity,
                new AbsDialog.DialogBuilder()
                        .setLayout(ResourceHelper.getLayout("m4399_ope_account_agreement_dialog"))
                        .setWidthRes(ResourceHelper.getDimen("m4399_dialog_width_medium"))
                        .setNegativeButton(TextUtils.isEmpty(info.cancelName) ? null :
                                        Html.fromHtml(info.cancelName),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog,
                                            final int which) {
                                        // The button runs whatever action string the server
                                        // attached to it, so its effect comes from cancelFunc, not
                                        // from its position.
                                        handleAction(dialog, info.cancelFunc, callback);
                                    }
                                })
                        .setPositiveButton(TextUtils.isEmpty(info.okName) ? null : Html.fromHtml(info.okName),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog,
                                            final int which) {
                                        handleAction(dialog, info.okFunc, callback);
                                    }
                                })
        );
        setOwnerActivity(activity);
        this.info = info;
        // Agreement is marked as pending as soon as the dialog is built; only the ok action resets
        // it to false.
        Prefs.putBoolean("key_need_agree", true);
    }


    private static void handleAction(final DialogInterface dialog, String action,
            final Callback<Void> callback) {
        RemoteConfig configInfo = DeviceManager.getInstance().getConfig();
        // Any other action string matches no case: the dialog stays open and callback is not
        // called.
        switch (action) {
            case "ok":    //同意并继续
                // If the SDK's current activity is no longer alive, a toast appears, the dialog
                // stays open and no result is sent, so the user can press again.
                if (!ActivityUtils.isAlive(DeviceManager.getInstance().getActivity())) {
                    UiHelper.showToastText(
                            ResourceHelper.getString("m4399_ope_share_pic_down_error"));
                    return;
                }
                dialog.dismiss();
                // Without a remote config or protocol, ok still reports success, but nothing is
                // stored or submitted and key_need_agree stays true.
                if (null != configInfo && null != configInfo.protocol) {
                    // Stores the exact text that was agreed to; AgreementProtocol.checkProtocol
                    // compares it with the config's current text to decide whether to ask again.
                    Prefs.putString("key_auth_agreement_protocol",
                            configInfo.protocol.content);
                    //已同意，不再需要弹窗
                    Prefs.putBoolean("key_need_agree", false);
                    DeviceManager.getInstance().clearDevice();
                    AgreementProtocol.submitAgreement(configInfo.protocol.content);
                }
                callback.onResult(Result.SUCCESS);
                break;
            case "cancel":  //不同意
                dialog.dismiss();
                // The confirm callbacks pass code 1 on as code 24 with this message; code 5 below
                // is the one code they treat as a request to quit.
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
        // Limits the footer scroll area to 70 dp converted to pixels for the current density, e.g.
        // 210 px at density 3.0.
        msv.setMaxHeightIntValue(
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70,
                        ResourceHelper.getResources().getDisplayMetrics()));
        AlignTextView titleView = (AlignTextView) findViewById(
                ResourceHelper.getId("m4399_ope_id_atv_title"));
        AlignTextView contentView =
                (AlignTextView) findViewById(ResourceHelper.getId("m4399_ope_id_atv_content"));
        AlignTextView readView =
                (AlignTextView) findViewById(ResourceHelper.getId("m4399_ope_id_atv_read"));
        // The three text views share the same styled rendering with different colour, spacing and
        // size arguments, and all report link clicks to this dialog.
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
        final View view = findViewById(ResourceHelper.getId("m4399_ope_id_agreement_placeholder"));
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
        // result.getData() carries the link the text view reported; LinkHandler receives this
        // dialog as well as the owner activity set in the constructor.
        LinkHandler.handleJump(getOwnerActivity(), this, result.getData());
    }
}

/*
 * Builds the dialog that offers to download or upgrade the game box. In the first constructor the
 * title, buttons and tips come from the game box config; in the second they come from a
 * caller-supplied builder and message. The body shows styled text whose link taps reach
 * onFinished, which hands them to the link handler, plus a logo card when the config has both logo
 * and card text. Button clicks dismiss the dialog and send a click trace code, and the positive
 * button also starts the download task when one is given.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.support.network.NetworkImageView;

import org.json.JSONException;
import org.json.JSONObject;

import model.Result;
import app.ui.AbsDialog;
import app.ui.ActionDialog;

/**
 * Dialog asking to download or upgrade the game box.
 */
class DownloadBoxDialog extends ActionDialog implements
        Callback<String> {
    /**
     * Upgrade or download tips in the first constructor, the url argument in the second; bindBody
     * falls back to the download tips when this is empty.
     */
    private final String message;

    /**
     * isUpdate picks upgradeInfo over downloadInfo for the title, both buttons and the tips.
     */
    DownloadBoxDialog(final Activity activity, final DownloadTask task, final boolean isUpdate, final String extraTrace) {
        super(activity, new AbsDialog.DialogBuilder()
                .setLayout(ResourceHelper.getLayoutId("m4399_ope_box_download_dialog_layout"))
                .setWidthRes(ResourceHelper.getDimenId("m4399_dialog_width_medium"))
                .setCancelable(true)
                .setTitle(isUpdate ?
                        GameCenterDownloader.getGameConfig().upgradeInfo.title :
                        GameCenterDownloader.getGameConfig().downloadInfo.title)
                .setNegativeButton(isUpdate ?
                                GameCenterDownloader.getGameConfig().upgradeInfo.firstButton :
                                GameCenterDownloader.getGameConfig().downloadInfo.firstButton,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Trace code 197 records the negative button for both download and
                                // upgrade.
                                sendTrace(197, extraTrace);
                            }
                        })
                .setPositiveButton(isUpdate ?
                                GameCenterDownloader.getGameConfig().upgradeInfo.secondButton :
                                GameCenterDownloader.getGameConfig().downloadInfo.secondButton,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // A null task still sends the trace but starts nothing and shows
                                // no toast.
                                if (task != null) {
                                    task.start();
                                    UiHelper.showToast(ResourceHelper.getStringId("m4399_download_toast_running"));
                                }
                                // Positive button: 198 for upgrade, 196 for download.
                                sendTrace(isUpdate ?
                                                198 :
                                                196,
                                        extraTrace);
                            }
                        }));
        message = isUpdate ? getDialogConfig().upgradeInfo.tips : getDialogConfig().downloadInfo.tips;
        setOwnerActivity(activity);
    }


    private BoxConfig getDialogConfig() {
        return GameCenterDownloader.getGameConfig();
    }

    public DownloadBoxDialog(Activity activity, AbsDialog.DialogBuilder builder, String url) {
        super(activity, builder
                .setLayout(ResourceHelper.getLayoutId("m4399_ope_box_download_dialog_layout"))
                .setWidthRes(ResourceHelper.getDimenId("m4399_dialog_width_medium"))
                .setCancelable(true)
        );
        message = url;
        setOwnerActivity(activity);
    }

    @Override
    protected void bindBody() {
        AlignTextView content = (AlignTextView) findViewById(ResourceHelper.getViewId("m4399_ope_box_download_dialog_content"));
        // Null or empty message shows the download tips, even in an upgrade dialog.
        content.setStyledText(TextUtils.isEmpty(message) ? getDialogConfig().downloadInfo.tips :
                        message,
                ResourceHelper.getColorId("m4399_ope_color_de000000"),
                2f,
                14);
        // Link taps in the text call onFinished on this dialog.
        content.setOnALabelClick(this);

        // The card row is shown only when both logo and card are non-empty; otherwise it stays as
        // the layout defines it.
        if (!TextHelper.allNotEmpty(getDialogConfig().logo, getDialogConfig().card))
            return;

        setVisibleOrInvisible(ResourceHelper.getViewId("m4399_ope_box_download_dialog_card_ll"), true);
        NetworkImageView logoNv = (NetworkImageView) findViewById(ResourceHelper.getViewId("m4399_ope_box_download_dialog_NetIv"));
        logoNv.loadImageDefault(getDialogConfig().logo);

        AlignTextView card = (AlignTextView) findViewById(ResourceHelper.getViewId("m4399_ope_box_download_dialog_card_content"));
        card.setStyledText(getDialogConfig().card,
                ResourceHelper.getColorId("m4399_ope_color_bind_skip"),
                2f,
                11);
        card.setOnALabelClick(this);
    }

    @Override
    public void onFinished(Result<String> response) {
        // The response data is the tapped link, passed with the owner activity set in the
        // constructor.
        dialog.LinkHandler.handleJump(getOwnerActivity(), this, response.getData());
    }

    public static void sendTrace(int code, String extraTrace) {
        try {
            // The payload is a JSON object with one key holding the parsed external trace; a
            // JSONException is printed and no trace is sent.
            ClickTrace.track(code, new JSONObject().put("intent_external_trace", ExternalTrace.parse(extraTrace)).toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}

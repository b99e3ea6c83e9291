/*
 * Shows a PopupInfo as an ActionDialog. The builder takes the layout, the width, the title and the
 * two button texts with their listeners. bindBody then fills in the message and the close mark,
 * and shows the service link only when there is one. bindBody reads the close and service
 * listeners as they stand when it runs, so the chained setters belong before the body is bound.
 */
package verify;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;

import app.ui.AbsDialog;
import app.ui.ActionDialog;
import cn.m4399.operate.ResourceHelper;

/**
 * The face verification popup: the server's title and text, its two buttons, a close mark and,
 * when the server gives one, the customer-service link.
 */
public class PopupDialog extends ActionDialog {
    /**
     * Kept for bindBody, which reads the content and the service url from it after the builder has
     * used the title and the button texts.
     */
    private final PopupInfo info;
    private View.OnClickListener closeListener;
    private View.OnClickListener serviceListener;

    public PopupDialog(Activity activity, PopupInfo info, DialogInterface.OnClickListener primary,
                       DialogInterface.OnClickListener secondary) {
        super(activity, new AbsDialog.DialogBuilder()
                .setLayout(ResourceHelper.getLayout("m4399_ope_fv_popup_dialog"))
                .setWidthRes(ResourceHelper.getDimen("m4399_dialog_width_304"))
                .setCancelable(false)
                .setTitle(info.title)
                .setPositiveButton(info.primary.text, primary)
                .setNegativeButton(info.secondary.text, secondary));
        this.info = info;
    }

    public PopupDialog setOnCloseClick(View.OnClickListener listener) {
        this.closeListener = listener;
        return this;
    }

    public PopupDialog setOnServiceClick(View.OnClickListener listener) {
        this.serviceListener = listener;
        return this;
    }

    @Override
    protected void bindBody() {
        setText(ResourceHelper.getId("m4399_id_tv_popup_message"), info.content);
        setOnClick(ResourceHelper.getId("m4399_id_tv_popup_close"), closeListener);
        // TextUtils.isEmpty treats null and "" alike, so the link is gone both when the server
        // sent no service object and when it sent an empty url.
        setVisibleOrGone(ResourceHelper.getId("m4399_id_tv_popup_service"), !TextUtils.isEmpty(info.service.url));
        setOnClick(ResourceHelper.getId("m4399_id_tv_popup_service"), serviceListener);
    }
}

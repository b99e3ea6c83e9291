/*
 * Shows a notice with a title and a message on the current activity, using width, layout and theme
 * resources looked up by name at runtime. bindContent wires the close button to dismiss and
 * applies the width. bindBody caps the height of the scroll area, renders the title and message as
 * styled text, and registers this dialog for link taps in the message. Each tap arrives in
 * onResult, which passes the link data to LinkHandler with the activity. Tapping the checkbox
 * container toggles the selected state of an image.
 */
package app.notice;

import android.view.View;
import android.widget.ImageView;

import cn.m4399.operate.Callback;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.TextHelper;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.support.component.MaxHeightScrollView;
import cn.m4399.operate.provider.DeviceManager;

import dialog.LinkHandler;

import app.ui.AbsDialog;

import model.Result;

public class NoticeDialog extends AbsDialog implements Callback<String> {

    private final String title;
    /**
     * Not final, because bindBody overwrites it with the converted text.
     */
    private String message;

    public NoticeDialog(String title, String message) {
        super(DeviceManager.getInstance().getActivity(),
                new AbsDialog.DialogBuilder()
                        .setWidthRes(ResourceHelper.getDimen("m4399_dialog_width_medium"))
                        .setLayout(ResourceHelper.getLayout("m4399_ope_notice_main_dialog"))
                        .setThemeRes(ResourceHelper.getStyle("m4399.Operate.Theme.Dialog.Content.Translucent"))
        );
        this.title = title;
        this.message = message;
    }

    @Override
    protected void bindContent() {
        setOnClick(ResourceHelper.getId("m4399_ope_id_base_dialog_iv_close"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        applyWidth();
    }

    @Override
    protected void bindBody() {
        ((MaxHeightScrollView) findViewById(ResourceHelper.getId("m4399_ope_id_scroll_tip_text")))
                .setMaxHeight(ResourceHelper.getDimen("m4399_operate_notice_dialog_max_height"));

        final AlignTextView tv = (AlignTextView) findViewById(ResourceHelper.getId("m4399_ope_id_atv_title"));
        // An empty title leaves the title view as the layout defines it.
        if (TextHelper.allNotEmpty(title)) {
            tv.setStyledText(title, ResourceHelper.getColor("m4399_ope_color_333333"), 4.0f, 16);
        }

        if (TextHelper.allNotEmpty(message)) {
            // Each CRLF pair becomes a <br/> tag, while a lone \n or \r stays unchanged. The field
            // itself is reassigned, so a later bindBody call sees text that is already converted.
            message = message.replace("\r\n", "<br/>");
            AlignTextView atvMessage = (AlignTextView) findViewById(ResourceHelper.getId("m4399_ope_id_atv_message"));
            atvMessage.setStyledText(message, ResourceHelper.getColor("m4399_ope_color_666666"), 3.0f, 14);
            // Make links clickable.
            atvMessage.setOnALabelClick(this);
        }

        final ImageView notTip = (ImageView) findViewById(ResourceHelper.getId("m4399_ope_id_cb_select_not_tip"));
        // The click target is the container, not the image, so a tap anywhere in it flips the
        // image's selected state.
        setOnClick(ResourceHelper.getId("m4399_ope_id_cb_select_container"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notTip.setSelected(!notTip.isSelected());
            }
        });
    }

    @Override
    public void onResult(Result<String> r) {
        // r.getData() carries the data of the tapped link, and the dialog itself is passed along
        // so the handler can act on it.
        LinkHandler.handleJump(DeviceManager.getInstance().getActivity(), this, r.getData());
    }
}

/*
 * Shows a confirm dialog with a styled title and body. Taps on link labels inside either text come
 * back through onCallback and go to the shared link handler, with the owner activity as the jump
 * context.
 */
package cn.m4399.operate.anti;

import android.app.Activity;

import app.ui.AbsDialog;

import cn.m4399.operate.Callback;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.component.AlignTextView;

import dialog.LinkHandler;

import model.Result;

/**
 * 确认弹窗，渲染简单的标题和描述。
 */
class ConfirmDialog extends SecondaryDialog implements Callback<String> {

    private final String title;
    private final String content;

    ConfirmDialog(Activity owner, AbsDialog.DialogBuilder builder, String title, String content) {
        // The layout is set on the caller's builder before the parent constructor receives it, so
        // any layout already on that builder is replaced.
        super(owner, builder.setLayout(ResourceHelper.layout("m4399_ope_atv_confirm_dialog")));
        setOwnerActivity(owner);
        this.title = title;
        this.content = content;
    }

    @Override
    protected void bindBody() {
        AlignTextView atvTitle = findViewById(ResourceHelper.id("m4399_ope_id_atv_title"));
        AlignTextView atvContent = findViewById(ResourceHelper.id("m4399_ope_id_atv_content"));
        // The arguments after the text are colour, spacing and size; the title uses 4.5F and 16
        // against 2F and 14 for the body.
        atvTitle.setStyledText(title, ResourceHelper.color("m4399_ope_color_333333"), 4.5F, 16);
        atvContent.setStyledText(content, ResourceHelper.color("m4399_ope_color_666666"), 2F, 14);

        atvTitle.setOnALabelClick(this);
        atvContent.setOnALabelClick(this);
    }

    @Override
    public void onCallback(Result<String> result) {
        // The result data holds the tapped label's target.
        LinkHandler.handleJump(getOwnerActivity(), this, result.getData());
    }

}

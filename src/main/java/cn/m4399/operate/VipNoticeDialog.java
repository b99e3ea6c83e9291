/*
 * Builds the VIP notice dialog from a VipNotice. bindContent wires the close icon, and bindBody
 * fills the title, the tips, the joined content lines and an optional button. The close icon and
 * the button both go through the overridden dismiss. So either one can lead on to the coupons when
 * showOnError is set.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;

import app.ui.AbsDialog;

import dialog.LinkHandler;

/**
 * Shows the VIP notice: title, tips, the content lines and the optional button, which opens its
 * url as a link. While showOnError is on, closing it goes on to the VIP coupons.
 */
class VipNoticeDialog extends AbsDialog {
    private final VipNoticeManager.VipNotice notice;
    private final boolean showOnError;

    /**
     * The owner activity is stored so the button's click can still hand it to LinkHandler after
     * the dialog has closed.
     */
    VipNoticeDialog(Activity activity, VipNoticeManager.VipNotice notice, boolean showOnError) {
        super(activity, new AbsDialog.DialogBuilder()
                .setLayout(ResourceHelper.getLayoutId("m4399_ope_vip_notice_dialog"))
                .setWidthRes(ResourceHelper.getDimension("m4399_operate_vip_new_dialog_width"))
                .setThemeRes(ResourceHelper.getStyleId("m4399.Operate.Theme.Dialog.Content.Translucent")));
        setOwnerActivity(activity);
        this.notice = notice;
        this.showOnError = showOnError;
    }

    @Override
    protected void bindContent() {
        setOnClick(ResourceHelper.getId("m4399_ope_id_iv_vip_notice_close"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    protected void bindBody() {
        setText(ResourceHelper.getId("m4399_ope_id_tv_vip_notice_title"), notice.title);
        setText(ResourceHelper.getId("m4399_ope_id_tv_vip_notice_tips"), notice.tips);
        StringBuilder content = new StringBuilder();
        // Content is a JSON array read one string per index, and a null array leaves the body
        // empty. Lines are joined with <br/> so Html.fromHtml puts each on its own line: ["a","b"]
        // becomes a<br/>b.
        for (int i = 0; notice.content != null && i < notice.content.length(); i++) {
            content.append(i > 0 ? "<br/>" : "").append(notice.content.optString(i));
        }
        setText(ResourceHelper.getId("m4399_ope_id_tv_vip_notice_content"), Html.fromHtml(content.toString()));
        // A null or empty button name hides the button and leaves it without a click handler.
        boolean hasButton = !TextUtils.isEmpty(notice.buttonName);
        setVisibleOrGone(ResourceHelper.getId("m4399_ope_id_btn_vip_notice"), hasButton);
        if (hasButton) {
            setText(ResourceHelper.getId("m4399_ope_id_btn_vip_notice"), notice.buttonName);
            setOnClick(ResourceHelper.getId("m4399_ope_id_btn_vip_notice"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog closes before the jump, so with showOnError the coupons are
                    // requested before the link is opened.
                    dismiss();
                    if (!TextUtils.isEmpty(notice.buttonUrl)) {
                        LinkHandler.handleJump(getOwnerActivity(), null, notice.buttonUrl);
                    }
                }
            });
        }
    }

    @Override
    public void dismiss() {
        // isShowing is read before super.dismiss, because afterwards it is false. The check also
        // keeps a second dismiss of an already closed dialog from showing the coupons again.
        boolean wasShowing = isShowing();
        super.dismiss();
        if (wasShowing && showOnError) {
            coupon.CouponDialog.showVipCoupons();
        }
    }
}

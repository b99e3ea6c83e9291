/*
 * Builds the anti-addiction identity dialog from an AntiInfo. onCreate finds the views, bindViews
 * fills the texts and decides visibility, and bindListeners wires the clicks. The review and
 * foreign entries open pages in ForeignFragment inside OperateActivity, with the user's uid,
 * access token and client id formatted into the URL. The close and account-row listeners come from
 * the caller and must be set before the dialog is first shown, because onCreate reads them once.
 * While the dialog is up, the coupon float ball is in ANTI mode and receives the dialog's touches;
 * onStop releases that mode.
 */
package cn.m4399.operate.anti;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.ui.AbsDialog;

import cn.m4399.operate.AntiInfo;
import cn.m4399.operate.Callback;
import cn.m4399.operate.ForumInfo;
import cn.m4399.operate.OperateCore;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.aga.auth.ForeignFragment;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.UserModel;

import dialog.CustomerServiceLauncher;
import dialog.LinkHandler;

import floatball.FloatBall;

import model.Result;

/**
 * 防沉迷认证界面。
 */
class GuestAuthDialog extends SecondaryDialog implements View.OnClickListener, Callback<String> {

    /**
     * Attached to the account row in onCreate; if the setter was not called before then, the row
     * gets a null listener.
     */
    private View.OnClickListener layoutClickListener;
    private View.OnClickListener closeClickListener;
    private final AntiInfo info;

    /**
     * The width resource follows the configured login orientation: one resource for landscape and
     * another for portrait.
     */
    GuestAuthDialog(Activity owner, AntiInfo info) {
        super(owner, new AbsDialog.DialogBuilder()
                .setLayout(ResourceHelper.layout("m4399_ope_auth_manual_check_dialog"))
                .setWidthRes(ResourceHelper.dimen(
                        OperateCore.getInstance().getConfig().isLoginLandscape() ?
                                "m4399_ope_aga_guest_auth_w_land" :
                                "m4399_ope_aga_guest_auth_w_port")));
        setOwnerActivity(owner);
        this.info = info;
    }

    @Override
    public void onClick(View view) {
        // Ids are resolved by resource name on each click and compared with the clicked view's id.
        int idRx = ResourceHelper.id("m4399_ope_id_tv_review");
        int idFz = ResourceHelper.id("m4399_ope_id_atv_foreign");
        int idLink = ResourceHelper.id("m4399_ope_id_atv_link");

        if (view.getId() == idRx) {
            DeviceManager device = DeviceManager.getInstance();
            UserModel user = device.getUser();
            // info.review.detailUrl is a format string taking uid, access token and client id in
            // that order. String.format ignores extra arguments, so a URL with fewer placeholders
            // still works.
            CustomerServiceLauncher
                    .newBuilder()
                    .setFragment(ForeignFragment.class)
                    .setOrientation(1)
                    .setUrl(String.format(info.review.detailUrl, user.uid, user.accessToken, device.getConfig().client.clientId))
                    .start(getOwnerActivity(), OperateActivity.class);
        } else if (view.getId() == idFz) {
            DeviceManager device = DeviceManager.getInstance();
            UserModel user = device.getUser();
            CustomerServiceLauncher
                    .newBuilder()
                    .setFragment(ForeignFragment.class)
                    .setOrientation(1)
                    .setUrl(String.format(
                            info.foreign.url, user.uid, user.accessToken, device.getConfig().client.clientId))
                    .start(getOwnerActivity(), OperateActivity.class);
        } else if (view.getId() == idLink) {
            ForumInfo forum = info.link;
            String url = forum.url;
            // Only URLs containing the feedback path get udid, uid and token appended. The append
            // starts with &, so the URL is expected to already carry a query string. A null URL
            // skips the append and is passed to the launcher as is.
            if (forum.url != null && forum.url.contains("my.4399.com/feedback/")) {
                url += "&udid=" + DeviceManager.getInstance().getUdid()
                        + "&uid=" + DeviceManager.getInstance().getUser().uid
                        + "&accessToken=" + DeviceManager.getInstance().getUser().accessToken;
            }
            CustomerServiceLauncher
                    .newBuilder()
                    .setFragment(UCFragment.class)
                    .setOrientation(1)
                    .setUrl(url)
                    .start(getOwnerActivity(), OperateActivity.class);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Not allow to close this dialog by external touch.
        setCanceledOnTouchOutside(false);

        ImageView ivClose = findViewById(ResourceHelper.id("m4399_ope_id_iv_close"));
        LinearLayout llAccount = findViewById(ResourceHelper.id("m4399_ope_id_ll_account"));
        TextView tvAccount = findViewById(ResourceHelper.id("m4399_ope_id_tv_account"));
        AlignTextView atvTitle = findViewById(ResourceHelper.id("m4399_ope_id_atv_title"));
        AlignTextView atvWarnTip = findViewById(ResourceHelper.id("m4399_ope_id_atv_warn_tip"));
        AlignTextView atvTip = findViewById(ResourceHelper.id("m4399_ope_id_atv_tip"));
        AlignTextView atvFz = findViewById(ResourceHelper.id("m4399_ope_id_atv_foreign"));
        AlignTextView atvLink = findViewById(ResourceHelper.id("m4399_ope_id_atv_link"));
        TextView tvRx = findViewById(ResourceHelper.id("m4399_ope_id_tv_review"));
        AlignTextView atvDestroy = findViewById(ResourceHelper.id("m4399_ope_id_atv_destroy"));

        // Views are filled before listeners are attached.
        bindViews(ivClose, llAccount, tvAccount, atvTitle, atvWarnTip,
                atvTip, tvRx, atvFz, atvLink, atvDestroy);
        bindListeners(ivClose, llAccount, atvTitle, atvWarnTip, atvTip, tvRx, atvLink, atvFz,
                atvDestroy);
        setDialogDimAmount(info.dimAmount);
        // Puts the coupon float ball into ANTI mode for as long as this dialog is up; onStop
        // releases the mode.
        DeviceManager.getInstance().getCouponHolder().setScene(FloatBall.Mode.ANTI);
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // The coupon holder sees each touch first, and the dialog's default handling result is
        // returned unchanged.
        DeviceManager.getInstance().getCouponHolder().dispatchTouch(event);
        return super.onTouchEvent(event);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The window is gone: the ball comes back once no other anti window shows.
        DeviceManager.getInstance().getCouponHolder().dismiss(FloatBall.Mode.ANTI);
    }

    @Override
    public void onCallback(Result<String> result) {
        // Link labels in any of the styled texts land here, with the target in the result data.
        LinkHandler.handleJump(getOwnerActivity(), this, result.getData());
    }

    /**
     * Returns this so calls can be chained. It must run before show, because onCreate attaches the
     * listener only once.
     */
    GuestAuthDialog setCloseClickListener(View.OnClickListener clickListener) {
        this.closeClickListener = clickListener;
        return this;
    }

    GuestAuthDialog setLayoutClickListener(View.OnClickListener clickListener) {
        this.layoutClickListener = clickListener;
        return this;
    }

    /**
     * The changed params are written back with setAttributes; editing the returned object alone
     * does not update the window.
     */
    private void setDialogDimAmount(float dimAmount) {
        final Window window = getWindow();
        final WindowManager.LayoutParams params = window.getAttributes();
        params.dimAmount = dimAmount;
        window.setAttributes(params);
    }

    private void bindViews(ImageView ivClose, LinearLayout llAccount,
                           TextView tvAccount, AlignTextView atvTitle, AlignTextView atvWarnTip,
                           AlignTextView atvTip, TextView tvRx, AlignTextView atvFz,
                           AlignTextView atvLink, AlignTextView atvDestroy) {
        // The close icon shows only when info.close.url is non-empty; both null and empty hide it.
        boolean hideClose = TextUtils.isEmpty(info.close.url);
        ivClose.setVisibility(hideClose ? View.GONE : View.VISIBLE);

        AntiInfo.Account account = info.account;
        // INVISIBLE rather than GONE, so a hidden account row still takes up its space and the
        // layout does not shift.
        llAccount.setVisibility(account.visible ? View.VISIBLE : View.INVISIBLE);
        tvAccount.setText(account.name);

        atvTitle.setStyledText(info.title, ResourceHelper.color("m4399_ope_color_333333"), 3F, 15);

        ImageView ivWarnTip = findViewById(ResourceHelper.id("m4399_ope_id_iv_warn_tip"));
        atvWarnTip.setStyledText(info.warnTip, ResourceHelper.color("m4399_ope_color_ff5b45"), 2F, 12);
        // The icon shows only when warnIcon is 1; any other value hides it.
        ivWarnTip.setVisibility(info.warnIcon == 1 ? View.VISIBLE : View.GONE);
        // The warn row is hidden only when neither the icon nor the text is visible after styling.
        // For example, warnIcon 0 with a visible text keeps the row.
        findViewById(ResourceHelper.id("m4399_ope_id_ll_warn_tip")).setVisibility(
                View.VISIBLE != ivWarnTip.getVisibility()
                        && View.VISIBLE != atvWarnTip.getVisibility() ? View.GONE : View.VISIBLE);

        atvTip.setStyledText(info.tip, ResourceHelper.color("m4399_ope_color_bbbbbb"), 2F, 13);

        atvFz.setStyledText(info.foreign.name, ResourceHelper.color("m4399_ope_color_primary"), 2F, 13);

        atvLink.setStyledText(info.link.name, ResourceHelper.color("m4399_ope_color_primary"), 2F, 13);
        // The divider shows only when both the foreign and the link entries are visible, while the
        // row that holds them shows when at least one is.
        findViewById(ResourceHelper.id("m4399_ope_id_view_line")).setVisibility(
                View.VISIBLE == atvFz.getVisibility()
                        && View.VISIBLE == atvLink.getVisibility() ? View.VISIBLE : View.GONE);
        findViewById(ResourceHelper.id("m4399_ope_id_ll_link")).setVisibility(
                View.VISIBLE == atvFz.getVisibility() || View.VISIBLE == atvLink.getVisibility() ?
                        View.VISIBLE : View.GONE);

        // The review entry is hidden for a null or empty name and shown otherwise.
        setTextOrHide(tvRx, info.review.name);

        atvDestroy.setStyledText(info.destroy.name, ResourceHelper.color("m4399_ope_color_bbbbbb"), 2F, 11);
    }

    /**
     * The close icon and account row get the caller's listeners. The link, review and foreign
     * entries go through onClick, and link labels inside the styled texts go through onCallback.
     * The link and foreign entries get both kinds of handler.
     */
    private void bindListeners(ImageView ivClose, LinearLayout llAccount, AlignTextView atvTitle,
                               AlignTextView atvWarnTip, AlignTextView atvTip, TextView tvRx,
                               AlignTextView atvLink, AlignTextView atvFz, AlignTextView atvDestroy) {
        // Jumpable elements have event listeners.
        ivClose.setOnClickListener(closeClickListener);
        llAccount.setOnClickListener(layoutClickListener);
        atvLink.setOnClickListener(this);
        tvRx.setOnClickListener(this);
        atvFz.setOnClickListener(this);

        atvTitle.setOnALabelClick(this);
        atvWarnTip.setOnALabelClick(this);
        atvTip.setOnALabelClick(this);
        atvLink.setOnALabelClick(this);
        atvFz.setOnALabelClick(this);
        atvDestroy.setOnALabelClick(this);
    }

    /**
     * Sets the view visible again when text is present, so repeated calls always follow the latest
     * text.
     */
    private void setTextOrHide(TextView view, String text) {
        if (TextUtils.isEmpty(text)) {
            view.setVisibility(View.GONE);
            return;
        }

        view.setVisibility(View.VISIBLE);
        view.setText(text);
    }

}

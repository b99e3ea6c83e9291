/*
 * Real-name entry dialog. onCreate finds the views, fills them from a RealNameTipPage, wires
 * listeners and sets the window dim, then shows the float ball in ANTI mode until onStop. The
 * commit button hands the typed name and ID number to IdCardVerifier.verifyAndSubmit, passing this
 * dialog so the verifier can hide, re-show or dismiss it; any failure message appears in the
 * warning row. Label links go through onResult to LinkHandler, while the foreign-user and contact
 * links open a portrait customer-service page. The close and account listeners are read in
 * onCreate, so they must be set before the first show.
 */
package cn.m4399.operate.anti;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.m4399.operate.RealNameTipPage;
import cn.m4399.operate.Callback;
import cn.m4399.operate.ForumInfo;
import cn.m4399.operate.OperateCore;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.SimpleTextWatcher;
import cn.m4399.operate.UiHelper;
import app.ui.AbsDialog;
import cn.m4399.operate.aga.auth.ForeignFragment;
import model.Result;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.OperateActivity;
import dialog.CustomerServiceLauncher;
import dialog.LinkHandler;
import floatball.FloatBall;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.UserModel;

class RealNameAuthDialog extends SecondaryDialog implements View.OnClickListener, Callback<String> {
    /**
     * Server-driven page content: every label, placeholder, link, button text and the dim amount
     * come from it.
     */
    private final RealNameTipPage authModel;
    private View.OnClickListener accountListener;
    private View.OnClickListener closeListener;
    private AlignTextView warnText;
    private ImageView warnIcon;
    /**
     * Set once in onCreate from whether callback is non-null. It selects the paid switch-account
     * button and decides whether a successful commit reports Result.SUCCESS.
     */
    private boolean hasCallback;
    private Callback<Void> callback;
    private EditText nameInput;
    private EditText identifyInput;
    private TextView commitButton;

    RealNameAuthDialog(Activity activity, RealNameTipPage model) {
        // Width comes from a portrait or landscape dimension, chosen by the current config at
        // construction.
        super(activity, new AbsDialog.DialogBuilder()
                .setLayout(ResourceHelper.getLayoutId("m4399_ope_auth_dialog"))
                .setWidthRes(ResourceHelper.getDimenId(OperateCore.getInstance().getConfig().isPortrait()
                        ? "m4399_ope_aga_guest_auth_w_port"
                        : "m4399_ope_aga_guest_auth_w_land")));
        setOwnerActivity(activity);
        authModel = model;
    }

    /**
     * dimAmount follows WindowManager.LayoutParams: 0 leaves the background undimmed and 1 darkens
     * it fully. The window exists once onCreate calls this.
     */
    private void setDimAmount(float transparency) {
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.dimAmount = transparency;
        window.setAttributes(lp);
    }

    /**
     * Fills every view from authModel. The visibility of rows and separators is derived from their
     * children's visibility, so each child must be set before its container is decided.
     */
    private void bindContent(ImageView btnClose, LinearLayout account, TextView accountTitle,
                             AlignTextView title, AlignTextView warnTips, TextView nameLabel,
                             TextView identifyLabel, AlignTextView tips, AlignTextView foreign,
                             AlignTextView link, AlignTextView law) {
        // 1. Button close.
        btnClose.setVisibility(TextUtils.isEmpty(authModel.closeButton.url) ? View.GONE : View.VISIBLE);
        // 2. Button switch account.
        RealNameTipPage.SwitchAccountButton button = hasCallback
                ? authModel.paySwitchAccountButton
                : authModel.switchAccountButton;
        // INVISIBLE rather than GONE keeps the account row's space in the layout while it is
        // hidden.
        account.setVisibility(button.show ? View.VISIBLE : View.INVISIBLE);
        accountTitle.setText(button.text);
        // 3. Dialog title.
        title.setStyledText(authModel.title, ResourceHelper.getColor("m4399_ope_color_333333"),
                3.0f, 15);
        // 4. Top warning
        warnIcon = findViewById(ResourceHelper.getId("m4399_ope_id_iv_warn_tip"));
        warnTips.setStyledText(authModel.errTips, ResourceHelper.getColor("m4399_ope_color_ff5b45"),
                2.0f, 12);
        // warnIcon, found just above, is kept in a field because the commit reply in onClick
        // rechecks its visibility. The icon shows only when errTipsIcon is 1.
        warnIcon.setVisibility(authModel.errTipsIcon == 1 ? View.VISIBLE : View.GONE);
        // The warning row is shown when either the icon or the styled text is visible, and hidden
        // when both are gone.
        findViewById(ResourceHelper.getId("m4399_ope_id_ll_warn_tip")).setVisibility(warnIcon.getVisibility() == View.VISIBLE
                || warnTips.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
        // 5. Container
        setTextOrHide(nameLabel, authModel.labelName);
        setTextOrHide(identifyLabel, authModel.labelIdcard);
        // Each input follows its label, so a missing label hides the field as well.
        nameInput.setVisibility(nameLabel.getVisibility());
        identifyInput.setVisibility(identifyLabel.getVisibility());
        nameInput.setHint(authModel.namePlaceholder);
        identifyInput.setHint(authModel.idcardPlaceholder);
        // 6. Tips
        tips.setStyledText(authModel.tips, ResourceHelper.getColor("m4399_ope_color_bbbbbb"),
                2.0f, 13);
        // 7. Foreign user & Contact
        foreign.setStyledText(authModel.authLink.name, ResourceHelper.getColor("m4399_ope_color_primary"),
                2.0f, 13);
        link.setStyledText(authModel.link.name, ResourceHelper.getColor("m4399_ope_color_primary"),
                2.0f, 13);
        // The divider between the two links appears only when both links are visible; the row
        // holding them appears when at least one is.
        findViewById(ResourceHelper.getId("m4399_ope_id_view_line"))
                .setVisibility(foreign.getVisibility() == View.VISIBLE
                        && link.getVisibility() == View.VISIBLE
                        ? View.VISIBLE : View.GONE);
        findViewById(ResourceHelper.getId("m4399_ope_id_ll_link"))
                .setVisibility(foreign.getVisibility() == View.VISIBLE
                        || link.getVisibility() == View.VISIBLE
                        ? View.VISIBLE
                        : View.GONE);
        // 8. Commit
        setTextOrHide(commitButton, authModel.buttons.text);
        // 9. Declare
        law.setStyledText(authModel.lawContent.content, ResourceHelper.getColor("m4399_ope_color_bbbbbb"),
                2.0f, 11);
    }

    /**
     * Close and account clicks go to the listeners stored by the setters, which are null if none
     * was set. A shared watcher on both inputs enables commit only when neither is empty; a name
     * alone leaves it disabled. The commit, foreign and contact views click into onClick, and
     * every styled text sends its label links to onResult.
     */
    private void bindListeners(ImageView close, LinearLayout account, AlignTextView title,
                               AlignTextView warnTips, AlignTextView tips, AlignTextView link,
                               AlignTextView foreign, AlignTextView law) {
        // Close
        close.setOnClickListener(closeListener);
        // Account
        account.setOnClickListener(accountListener);
        final SimpleTextWatcher commitWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                super.afterTextChanged(s);
                commitButton.setEnabled(!TextUtils.isEmpty(nameInput.getText())
                        && !TextUtils.isEmpty(identifyInput.getText()));
            }
        };
        nameInput.addTextChangedListener(commitWatcher);
        identifyInput.addTextChangedListener(commitWatcher);
        link.setOnClickListener(this);
        commitButton.setOnClickListener(this);
        foreign.setOnClickListener(this);
        // Label links
        title.setOnALabelClick(this);
        warnTips.setOnALabelClick(this);
        tips.setOnALabelClick(this);
        link.setOnALabelClick(this);
        foreign.setOnALabelClick(this);
        law.setOnALabelClick(this);
    }

    /**
     * Empty or null text hides the view with GONE; otherwise the view is shown and filled, so one
     * call both sets the text and toggles the view.
     */
    private void setTextOrHide(TextView view, String text) {
        if (TextUtils.isEmpty(text)) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
            view.setText(text);
        }
    }

    @Override
    public void onClick(View v) {
        // For a commit, the verifier may hide this dialog for the under-age confirm step, re-show
        // it on failure, or dismiss it after a successful account refresh.
        if (v.getId() == ResourceHelper.getId("m4399_ope_id_tv_commit")) {
            IdCardVerifier.verifyAndSubmit(getOwnerActivity(), nameInput.getText().toString(),
                    identifyInput.getText().toString(), this, null, new Callback<IdCardVerifier.IdInfoResult>() {
                        @Override
                        public void onResult(Result<IdCardVerifier.IdInfoResult> data) {
                            // On success the server message is toasted and, when a callback was
                            // set, the callback gets Result.SUCCESS. A failure with an empty
                            // message changes nothing here.
                            if (data.isSuccess()) {
                                if (hasCallback) {
                                    callback.onResult(Result.SUCCESS);
                                }
                                UiHelper.showToastText(data.getMessage());
                            } else if (!TextUtils.isEmpty(data.getMessage())) {
                                // A failure message replaces the warning text, and the warning row
                                // is re-evaluated the same way bindContent does it.
                                warnText.setStyledText(data.getMessage(),
                                        ResourceHelper.getColor("m4399_ope_color_ff5b45"),
                                        2.0f, 12);
                                findViewById(ResourceHelper.getId("m4399_ope_id_ll_warn_tip"))
                                        .setVisibility(warnIcon.getVisibility() == View.VISIBLE
                                                || warnText.getVisibility() == View.VISIBLE
                                                ? View.VISIBLE
                                                : View.GONE);
                            }
                        }
                    });
        } else if (v.getId() == ResourceHelper.getId("m4399_ope_id_atv_foreign")) {
            // authLink.url is a format template filled with uid, access token and channel canal,
            // in that order. Extra values are ignored by String.format, but a placeholder without
            // an argument throws.
            DeviceManager device = DeviceManager.getInstance();
            UserModel userModel = device.getUser();
            CustomerServiceLauncher.newServiceBuilder()
                    .setFragment(ForeignFragment.class)
                    .setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                    .setUrl(String.format(authModel.authLink.url, userModel.uid, userModel.accessToken,
                            device.getConfig().channel.canal))
                    .start(getOwnerActivity(), OperateActivity.class);
        } else if (v.getId() == ResourceHelper.getId("m4399_ope_id_atv_link")) {
            ForumInfo forumInfo = authModel.link;
            String url = forumInfo.url;
            // Only urls containing the feedback path get udid, uid and access token appended, and
            // the leading '&' expects the url to already have a query string. Other urls, or a
            // null one, are passed on unchanged.
            if (null != url && url.contains("my.gameportal.example/feedback/")) {
                url += "&udid=" + DeviceManager.getInstance().getUdid()
                        + "&uid=" + DeviceManager.getInstance().getUser().uid
                        + "&accessToken=" + DeviceManager.getInstance().getUser().accessToken;
            }
            CustomerServiceLauncher.newServiceBuilder()
                    .setFragment(UCFragment.class)
                    .setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                    .setUrl(url)
                    .start(getOwnerActivity(), OperateActivity.class);
        }
    }

    /**
     * callback must be set before this runs, because hasCallback is fixed here. The fields
     * commitButton, nameInput and identifyInput are found before binding because bindContent and
     * bindListeners read them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCanceledOnTouchOutside(false);
        hasCallback = callback != null;

        // Init views first.
        ImageView close = findViewById(ResourceHelper.getId("m4399_ope_id_iv_close"));
        LinearLayout account = findViewById(ResourceHelper.getId("m4399_ope_id_ll_account"));
        TextView accountTitle = findViewById(ResourceHelper.getId("m4399_ope_id_tv_account"));
        AlignTextView title = findViewById(ResourceHelper.getId("m4399_ope_id_atv_title"));
        warnText = findViewById(ResourceHelper.getId("m4399_ope_id_atv_warn_tip"));
        TextView nameLabel = findViewById(ResourceHelper.getId("m4399_ope_id_tv_name"));
        TextView identifyLabel = findViewById(ResourceHelper.getId("m4399_ope_id_tv_identify"));
        AlignTextView tips = findViewById(ResourceHelper.getId("m4399_ope_id_atv_tip"));
        AlignTextView foreign = findViewById(ResourceHelper.getId("m4399_ope_id_atv_foreign"));
        AlignTextView link = findViewById(ResourceHelper.getId("m4399_ope_id_atv_link"));
        commitButton = findViewById(ResourceHelper.getId("m4399_ope_id_tv_commit"));
        nameInput = findViewById(ResourceHelper.getId("m4399_ope_id_edt_name"));
        identifyInput = findViewById(ResourceHelper.getId("m4399_ope_id_edt_identify"));
        AlignTextView law = findViewById(ResourceHelper.getId("m4399_ope_id_atv_destroy"));

        // Bind view content
        bindContent(close, account, accountTitle, title, warnText, nameLabel, identifyLabel, tips,
                foreign, link, law);

        // Bind event callbacks.
        bindListeners(close, account, title, warnText, tips, link, foreign, law);

        // Setups
        setDimAmount(authModel.transparency);

        // Shown once per creation and matched by the dismiss in onStop.
        DeviceManager.getInstance().getCouponHolder().show(FloatBall.Mode.ANTI);
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // Each touch is also handed to the float ball before normal dialog handling.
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
    public void onResult(Result<String> data) {
        // Label clicks from every styled text arrive here, and the string is passed with this
        // dialog to LinkHandler.
        LinkHandler.handleJump(getOwnerActivity(), this, data.getData());
    }

    /**
     * The listener is only stored and takes effect when onCreate binds listeners, so a call after
     * the first show does not change the close button. Returns this for chaining.
     */
    RealNameAuthDialog setCloseListener(View.OnClickListener closeListener) {
        this.closeListener = closeListener;
        return this;
    }

    /**
     * Like setCloseListener, the value is read once in onCreate; the return value allows chaining.
     */
    RealNameAuthDialog setAccountListener(View.OnClickListener accountListener) {
        this.accountListener = accountListener;
        return this;
    }
}

/*
 * Base drawer for the authentication dialogs. It binds the configured content, tips, main button
 * text, close and skip buttons, and sends every ending through finishWith, which reports to the
 * flow callback at most once and then dismisses. While alive it reacts to three outside events. A
 * DeviceManager user change reports 56 and blocks further steps. A user-center close broadcast
 * reports 55. A per-app-key broadcast, sent whenever another LogicDialog shows, dismisses this one
 * without reporting. Steps are created lazily from links and cached in firstStep and secondStep,
 * so repeated clicks reuse one step and its in-progress guard.
 */
package cn.m4399.operate.main.authenticate;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.ui.AbsDialog;
import app.ui.ActionDialog;
import cn.m4399.operate.Callback;
import cn.m4399.operate.FlowController;
import cn.m4399.operate.Logger;
import cn.m4399.operate.OperateCore;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.UserCenterUtils;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.UserModel;

import dialog.LinkHandler;
import model.Result;

import java.util.Observable;
import java.util.Observer;

class LogicDialog extends ActionDialog {
    /**
     * Set to null by the first finishWith, so later endings only dismiss.
     */
    FlowController callback;
    AuthStep.Step firstStep;
    AuthStep.Step secondStep;
    AuthConfig config;

    /**
     * Once set, runFirstStep and runSecondStep return without starting anything.
     */
    private boolean userChanged;
    private final Observer userObserver = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            // Only UserModel arguments count; other DeviceManager notifications are ignored.
            if (arg instanceof UserModel) {
                userChanged = true;
                finishWithCode(56, ResourceHelper.stringId("m4399_ope_auth_logic_cancel_for_state"));
            }
        }
    };

    private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Any throwable from finishing is swallowed, so a broadcast that arrives late
                // can't crash the receiver.
                finishWithCode(55, ResourceHelper.stringId("m4399_ope_auth_logic_cancel_for_state"));
            } catch (Throwable ignored) {
            }
        }
    };

    // 新弹窗显示时通知已显示的弹窗关闭
    private static final String broadcastAction =
            "cm.m4399.operate.LogicDialog." + OperateCore.getInstance().getConfig().getAppKey();
    /**
     * Uses a plain dismiss, not finishWith, so the replaced dialog never calls its callback. The
     * action ends with the app key, so only dialogs with the same app key respond.
     */
    private final BroadcastReceiver repeatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Logger.debugLong("Authentication dialog REPEAT, just dismiss this");
                dismiss();
            } catch (Throwable ignored) {
            }
        }
    };

    private static IntentFilter createActionFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(broadcastAction);
        return filter;
    }

    public LogicDialog(@NonNull Activity context, AuthConfig config, FlowController callback) {
        // The dialog is cancellable only when the config has a skip button, and touching outside
        // never cancels it.
        super(context,
                new AbsDialog.DialogBuilder()
                        .setTitle(config.title)
                        .setWidthRes(ResourceHelper.dimen("m4399_dialog_width_304"))
                        .setCancelable(config.hasSkipButton())
                        .setLayout(ResourceHelper.layout("m4399_ope_auth_logic_dialog")));
        setCanceledOnTouchOutside(false);
        this.config = config;
        this.callback = callback;
        // show, dismiss, the content links and the steps all use this owner activity for
        // broadcasts and for launching screens.
        setOwnerActivity(context);
        Logger.debugLongFormatted("///=== user LogicDialog: %s", getClass().getName());
        // Registered here rather than in show; dismiss removes both.
        DeviceManager.getInstance().addObserver(userObserver);
        context.registerReceiver(finishReceiver, UserCenterUtils.buildCloseFilter());
    }

    @Override
    public void show() {
        super.show();
        try {
            // Sending before registering keeps this dialog from catching its own announcement
            // while it closes older ones.
            getOwnerActivity().sendBroadcast(new Intent(broadcastAction));
            getOwnerActivity().registerReceiver(repeatReceiver, createActionFilter());
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void dismiss() {
        // The unregister calls are wrapped because repeatReceiver exists only after show, and
        // unregistering a receiver that was never registered throws IllegalArgumentException.
        DeviceManager.getInstance().removeObserver(userObserver);
        try {
            getOwnerActivity().unregisterReceiver(finishReceiver);
            getOwnerActivity().unregisterReceiver(repeatReceiver);
        } catch (Throwable ignored) {
        }

        super.dismiss();
    }

    @Override
    protected void bindBody() {
        AlignTextView contentView = findViewById(ResourceHelper.viewId("m4399_ope_auth_logic_msg_tv"));
        contentView.setStyledText(
                config.content,
                ResourceHelper.color("m4399_ope_color_de000000"),
                3, 14);
        contentView.setOnALabelClick(new Callback<String>() {
            @Override
            public void onResult(Result<String> result) {
                // Links tapped inside the content text go to LinkHandler with the owner activity.
                LinkHandler.handleJump(getOwnerActivity(), this, result.data());
            }
        });
        // mainButton is non-null on the AuthFlow path, which reports 57 before building a dialog
        // without one.
        setText(ResourceHelper.viewId("m4399_ope_auth_logic_main_btn"), config.mainButton.name);

        bindTipText();
        bindCloseButton();
        bindSkipButton();
    }

    private void bindTipText() {
        TextView tipText = findViewById(ResourceHelper.viewId("m4399_ope_auth_logic_tip_tv"));
        if (tipText != null) {
            // Tips are rendered as HTML; empty or missing tips hide the view.
            if (!TextUtils.isEmpty(config.tips)) {
                tipText.setVisibility(View.VISIBLE);
                tipText.setText(Html.fromHtml(config.tips));
            } else {
                tipText.setVisibility(View.GONE);
            }
        }
    }

    private void bindSkipButton() {
        bindButton(ResourceHelper.viewId("m4399_ope_auth_logic_skip_btn"), config.skipButton);
        setOnClick(ResourceHelper.viewId("m4399_ope_auth_logic_skip_btn"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Records the current user state, so later AuthFlow.start calls finish with 53
                // without contacting the server.
                AuthFlow.skippedStates.add(DeviceManager.getInstance().getUser().state);
                finishWith(53, ResourceHelper.getString(ResourceHelper.stringId("m4399_ope_auth_logic_skip")));
            }
        });
    }

    private void bindCloseButton() {
        boolean hasButton = config.closeButton != null;
        ImageView closeBtn = findViewById(ResourceHelper.viewId("m4399_ope_auth_logic_close_btn"));

        if (hasButton) {
            closeBtn.setVisibility(View.VISIBLE);
            closeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDeny();
                }
            });
        } else {
            closeBtn.setVisibility(View.GONE);
        }
    }

    /**
     * @param id     按钮
     * @param button 按钮文本
     */
    void bindButton(int id, AuthConfig.Button2 button) {
        // A missing view is ignored; a null button hides the view, otherwise its name is shown.
        TextView btn = findViewById(id);
        if (btn != null) {
            if (button != null) {
                btn.setVisibility(View.VISIBLE);
                btn.setText(button.name);
            } else {
                btn.setVisibility(View.GONE);
            }
        }
    }

    protected void finishWithCode(int code, int reason) {
        finishWith(code, ResourceHelper.getString(reason));
    }

    protected void finishWith(int code, String reason) {
        Logger.debugLongFormatted("===== Authenticate finished with result: %d, %s", code, reason);
        // The first call reports and clears the callback and cached steps; later calls only
        // dismiss. Example: a user change after a step has already finished the dialog calls this
        // again but reports nothing.
        if (callback != null) {
            callback.onResult(code, reason);
            firstStep = null;
            secondStep = null;
            callback = null;
        }
        dismiss();
    }

    /**
     * Reached when a link is missing or its type has no step implementation.
     */
    protected final void onStepError() {
        finishWithCode(57, ResourceHelper.stringId("m4399_ope_auth_logic_error_step"));
    }

    /**
     * 点击关闭按钮, 以拒绝认证结束
     */
    protected void onDeny() {
        // Path of the close button; AuditDialog overrides it to report 54 instead.
        finishWithCode(52, ResourceHelper.stringId("m4399_ope_auth_logic_deny"));
    }

    void runFirstStep(AuthConfig.Link link, FlowController callback) {
        // After a user change the dialog is already finishing, so clicks start nothing.
        if (userChanged) return;
        if (link != null) {
            // The step is created once and reused, so its inProgress guard holds across clicks.
            if (firstStep == null) {
                firstStep = AuthStep.createStep(link);
            }
            Logger.debugLongFormatted("///=== Authenticate use firstStep: %s",
                    String.valueOf(firstStep));
            if (firstStep != null) {
                firstStep.run(getOwnerActivity(), link.value, callback);
            } else {
                onStepError();
            }
        } else {
            onStepError();
        }
    }

    /**
     * Works like runFirstStep but caches secondStep, so AndDialog's second link and OrDialog's
     * other button each keep their own step.
     */
    void runSecondStep(AuthConfig.Link link, FlowController callback) {
        if (userChanged) return;
        if (link != null) {
            if (secondStep == null) {
                secondStep = AuthStep.createStep(link);
            }
            Logger.debugLongFormatted("///=== Authenticate use secondStep: %s",
                    String.valueOf(secondStep));
            if (secondStep != null) {
                secondStep.run(getOwnerActivity(), link.value, callback);
            } else {
                onStepError();
            }
        } else {
            onStepError();
        }
    }
}

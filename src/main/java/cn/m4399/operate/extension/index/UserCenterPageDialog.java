/*
 * A full-screen web dialog for the user center that closes itself when a close broadcast reaches a
 * receiver it registers on the Application. The constructor registers that receiver, show()
 * applies the notch layout and starts a display listener, and dismiss() unregisters the receiver
 * and removes the listener. A click on the parent layout does not dismiss directly; it sends the
 * close broadcast through UserCenterUtils, and subclasses may override onOutsideClick() to do
 * otherwise.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.UserCenterUtils;

import app.ui.AbsDialog;
import app.ui.WebDialog;

/**
 * 用户中心悬浮窗口
 */
public abstract class UserCenterPageDialog extends WebDialog {
    private BroadcastReceiver closeReceiver;
    private DialogWindowHelper.DisplayChangeListener displayListener;
    /**
     * Used only when the body is bound, as the last argument to UserCenterUtils.applyPadding.
     */
    private final boolean dismissible;

    public UserCenterPageDialog(@NonNull Activity owner, boolean dismissible, String url, int layout) {
        super(owner, url, layout, new AbsDialog.DialogBuilder()
                .setLayout(ResourceHelper.layoutId("m4399_ope_uc_general_html"))
                .setFullscreen(true)
                .setWindowAnimations(ResourceHelper.styleId("m4399.Operate.Anim.New.UserCenterDialog"))
                .setWidthRes(-1)
                .setThemeRes(ResourceHelper.styleId("m4399.Operate.UserCenterDialog.Theme")));

        setOwnerActivity(owner);
        // The receiver is registered on the Application rather than the activity, so it stays
        // registered until dismiss() unregisters it.
        registerCloseReceiver(owner);
        this.dismissible = dismissible;
    }

    private void registerCloseReceiver(final Activity owner) {
        closeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // Any failure while dismissing is printed and swallowed, so the broadcast
                    // delivery does not throw.
                    UserCenterPageDialog.this.dismiss();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        };
        owner.getApplication().registerReceiver(closeReceiver, UserCenterUtils.buildCloseFilter());
    }

    @Override
    public void dismiss() {
        super.dismiss();

        // Clearing the field makes a second dismiss() skip the unregister, which Android rejects
        // for a receiver that is no longer registered.
        if (null != getOwnerActivity() && null != closeReceiver) {
            getOwnerActivity().getApplication().unregisterReceiver(closeReceiver);
            closeReceiver = null;
        }

        // 移除监听
        DialogWindowHelper.removeDisplayListener(getOwnerActivity(), displayListener);
    }

    @Override
    protected void bindBody() {
        super.bindBody();
        // The page gets the account actions under the JavaScript name accountAction, added after
        // the base binding.
        webView.addJsInterface(new BaseCornerFragment.AccountActionJsInterface(), "accountAction");

        RelativeLayout relative = (RelativeLayout) findViewById(ResourceHelper.viewId("m4399_ope_id_rl_parent"));
        relative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOutsideClick();
            }
        });

        UserCenterUtils.applyPadding(getOwnerActivity(), relative, dismissible);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate so the window exists when its system bars are adjusted.
        DialogWindowHelper.adjustSystemBars(getWindow());
    }

    @Override
    public void show() {
        super.show();

        // The notch layout is applied after super.show() and again on each display change; the
        // listener is kept in the field so dismiss() can remove it.
        DialogWindowHelper.applyNotchLayout(getWindow());
        DialogWindowHelper.addDisplayListener(getOwnerActivity(), displayListener = new DialogWindowHelper.DisplayChangeListener() {
            @Override
            public void onDisplayChanged(int displayId) {
                super.onDisplayChanged(displayId);
                DialogWindowHelper.applyNotchLayout(getWindow());
            }
        });
    }

    protected void onOutsideClick() {
        UserCenterUtils.sendCloseBroadcast(getOwnerActivity());
    }
}

/*
 * An ActionDialog whose whole layout comes from its builder, and which closes when a per-game
 * close broadcast arrives. The broadcast receiver is registered on the application at construction
 * and unregistered at the first dismiss.
 */
package cn.m4399.operate.anti;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import androidx.annotation.NonNull;

import app.ui.AbsDialog;
import app.ui.ActionDialog;
import cn.m4399.operate.OperateCore;

/**
 * 二级弹层, 收到关闭广播时关闭.
 */
public class SecondaryDialog extends ActionDialog {

    /**
     * Appending the game key means a close broadcast reaches only dialogs of the same game.
     */
    public static final String CLOSE_ACTION = "close.secondary.dialog" + OperateCore.getInstance().getSettings().getGameKey();
    private BroadcastReceiver closeReceiver;

    public SecondaryDialog(@NonNull Activity activity, AbsDialog.DialogBuilder builder) {
        super(activity, builder);

        setOwnerActivity(activity);
        registerCloseReceiver(activity);
    }

    private void registerCloseReceiver(final Activity activity) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(CLOSE_ACTION);
        closeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    dismiss();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        };
        // Registering on the application lets the receiver stay valid for the whole life of the
        // dialog.
        activity.getApplication().registerReceiver(closeReceiver, filter);
    }

    @Override
    public void dismiss() {
        // Unregistering only once, and then clearing the field, stops a second dismiss from
        // unregistering again.
        if (getOwnerActivity() != null && closeReceiver != null) {
            getOwnerActivity().getApplication().unregisterReceiver(closeReceiver);
            closeReceiver = null;
        }
        // 延时 800 毫秒后关闭
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    SecondaryDialog.super.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 800);
    }

    @Override
    protected void bindBody() {

    }
}

/*
 * initViews sets CutoutInfo's active flag from isReceiverRequired, adjusts the window, then
 * registers the close receiver; onDestroy undoes both. The window is adjusted again after view
 * creation and after each orientation change.
 */
package dialog;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.ui.HtmlFragment;
import cn.m4399.operate.CutoutInfo;
import cn.m4399.operate.UserCenterUtils;

/**
 * HtmlFragment that finishes when a broadcast matching UserCenterUtils' close filter arrives. It
 * holds CutoutInfo's active flag for its lifetime.
 */
public class ReceiverFragment extends HtmlFragment {
    private BroadcastReceiver receiver;

    private void registerReceiver(Activity context) {
        // The receiver is kept in the field so onDestroy can unregister this same instance.
        context.registerReceiver(receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any throwable from finishing is printed rather than thrown out of the broadcast
                // callback.
                try {
                    finishActivity();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }, UserCenterUtils.buildCloseFilter());
    }

    @Override
    public void setScreenOrientation(int orientation) {
        super.setScreenOrientation(orientation);
        CutoutInfo.adjustWindow(getActivity());
    }

    @Override
    protected void initViews() {
        super.initViews();

        // False unless a subclass overrides isReceiverRequired.
        CutoutInfo.setActive(isReceiverRequired());

        CutoutInfo.adjustWindow(getActivity());
        if (getActivity() != null) {
            registerReceiver(getActivity());
        }
    }

    @Override
    public void onDestroy() {
        // No receiver exists when initViews ran without an activity, so the null check skips
        // unregistering then. Clearing the field stops a second unregister.
        if (getActivity() != null && receiver != null) {
            getActivity().unregisterReceiver(receiver);
            receiver = null;
        }

        // Cleared regardless of the value initViews set.
        CutoutInfo.setActive(false);
        super.onDestroy();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        CutoutInfo.adjustWindow(getActivity());
    }

    protected boolean isReceiverRequired() {
        return false;
    }
}

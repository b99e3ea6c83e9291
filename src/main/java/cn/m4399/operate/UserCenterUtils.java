/*
 * Helps the user-center dialog close itself and fit notched screens. A broadcast action built from
 * the game key lets any receiver registered with buildCloseFilter close on sendCloseBroadcast, and
 * applyPadding makes the container consume taps and pads it away from a notch in portrait.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import cn.m4399.operate.extension.index.CornerLinearLayout;
import cn.m4399.operate.extension.index.DialogWindowHelper;

public class UserCenterUtils {
    /**
     * Built once when the class loads, so the game key must already be configured by then, and
     * each game key gets its own action.
     */
    private static final String CLOSE_ACTION =
            "close.user.center.html.dialog" + OperateCore.getInstance().getConfig().getGameKey();
    private static int topPadding;
    private static int rightPadding;

    public static IntentFilter buildCloseFilter() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction(CLOSE_ACTION);
        return filter;
    }

    public static void sendCloseBroadcast(Activity activity) {
        final Intent intent = new Intent(CLOSE_ACTION);
        activity.sendBroadcast(intent);

        DialogWindowHelper.sendCloseBroadcasts(activity);
    }

    public static void applyPadding(Activity activity, View contentView, boolean landscape) {
        final CornerLinearLayout container =
                (CornerLinearLayout) contentView.findViewById(ResourceHelper.getIdRes("m4399_ope_id_ll_container"));
        // An empty listener makes the container consume its own taps.
        container.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {}
                });
        container.setOutlineDisabled(landscape);

        if (!landscape && ActivityUtils.hasNotch(activity)) {
            boolean right2left = OperateCore.getInstance().getConfig().isLoginLandscape();
            // The paddings are computed once and then reused.
            if (0 == topPadding) {
                final int rw = ResourceHelper.getScreenWidth(),
                        rh = ResourceHelper.getScreenHeight();
                final int width = right2left ? Math.min(rw, rh) : Math.max(rw, rh),
                        height = right2left ? Math.max(rw, rh) : Math.min(rw, rh);
                rightPadding =
                        width - DialogWindowHelper.getWindowDimension(activity.getWindow(), "viceWidth");
                topPadding = height * 3 / 16;
            }

            // Only one side is padded: the top when right2left is set, otherwise the right.
            contentView.setPadding(
                    0,
                    right2left ? topPadding : 0,
                    right2left ? 0 : rightPadding,
                    0);
        }
    }
}

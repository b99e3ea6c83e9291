/*
 * Shows a one-time tip bubble as a separate window over the current activity. It appears once per
 * user uid, based on a flag kept in preferences. showIfNeeded consumes that flag and sets the
 * bubble text from the saved recording duration. It then works out a fixed position that depends
 * on screen orientation and shows the bubble. The shown field records whether the view is in the
 * window, so hide only calls removeView after a show. Tapping the content hides the bubble.
 */
package cn.m4399.operate.video.record.sus;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.m4399.operate.OperateCore;
import cn.m4399.operate.Prefs;
import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.WindowUtils;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.video.record.container.RecordSettings;

class BubbleTip {
    private final View bubbleView;
    /**
     * True from a show until the next hide, so hide can skip removeView when the view was never
     * added.
     */
    private boolean shown;

    BubbleTip(@NonNull Context context) {
        bubbleView = View.inflate(context, ResourceUtils.getLayoutId("m4399_record_sus_bubble_arrow_bg"), null);
    }

    void hide() {
        if (shown) {
            WindowManager manager = (WindowManager) DeviceManager.getInstance()
                    .getActivity().getSystemService(Context.WINDOW_SERVICE);

            if (manager != null)
                try {
                    manager.removeView(bubbleView);
                } catch (Exception ignored) {
                }
        }
        // The flag is cleared even when the manager is null or removal throws, so a later show can
        // add the view again.
        shown = false;
    }

    /**
     * The key defaults to true and is written false on the first read, so for a given uid this
     * returns true once and false on every later call.
     */
    private static boolean consumeFirstEnterFlag() {
        String key = "key_first_enter_pop_" + DeviceManager.getInstance().getUser().uid;
        boolean firstEnter = Prefs.getBoolean(key, true);

        if (firstEnter) {
            Prefs.putBoolean(key, false);
        }
        return firstEnter;
    }

    private Rect computeBounds() {
        // An UNSPECIFIED spec lets the view report its natural size before it is attached to any
        // window.
        int makeMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        bubbleView.measure(makeMeasureSpec, makeMeasureSpec);

        int width = bubbleView.getMeasuredWidth();
        int height = bubbleView.getMeasuredHeight();
        // For example, landscape gives left 16dp and top 70dp, while portrait gives 50dp and 50dp.
        // The right and bottom edges add the measured size, but show reads only left and top.
        int startL = OperateCore.getInstance().getConfig().isLandscape() ? ResourceUtils.dp(16) : ResourceUtils.dp(50);
        int startT = OperateCore.getInstance().getConfig().isLandscape() ? ResourceUtils.dp(70) : ResourceUtils.dp(50);

        return new Rect(startL, startT, startL + width, startT + height);
    }

    void show(@NonNull Rect bounds) {
        WindowManager manager = (WindowManager) DeviceManager.getInstance()
                .getActivity().getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams params = WindowUtils.createLayoutParams();
        params.x = bounds.left;
        params.y = bounds.top;
        manager.addView(bubbleView, params);
        // Landscape adds 16dp to the right padding after the view has been added.
        if (OperateCore.getInstance().getConfig().isLandscape()) {
            bubbleView.setPadding(bubbleView.getPaddingLeft(), bubbleView.getPaddingTop(),
                    bubbleView.getPaddingRight() + ResourceUtils.dp(16), bubbleView.getPaddingBottom());
        }
        shown = true;
    }

    void showIfNeeded() {
        if (consumeFirstEnterFlag()) {
            TextView bubbleContent = bubbleView.findViewById(ResourceUtils.getId("m4399_record_fab_tip_content_click"));
            final Rect bounds = computeBounds();
            bubbleContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hide();
                }
            });
            TextView tvPopContent = bubbleView.findViewById(ResourceUtils.getId("m4399_record_fab_pop_content"));
            tvPopContent.setText(ResourceUtils.formatString(
                    ResourceUtils.getStringId("m4399_record_suspension_pop_content"), RecordSettings.getSavedDuration()
            ));
            // Calling hide first removes any bubble already added, so the same view is never added
            // to the window twice.
            hide();
            show(bounds);
        }
    }
}

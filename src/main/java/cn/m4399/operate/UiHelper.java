/*
 * Small helpers that show toasts and start activities from the inflater's shared context or a
 * given activity.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

public class UiHelper {
    public static void showToast(int resId) {
        // No toast is shown when there is no context.
        if (ViewInflater.getContext() != null) {
            Toast.makeText(ViewInflater.getContext(), resId, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    public static void startIntent(Intent intent) {
        // NEW_TASK lets the shared context, which need not be an activity, start the activity;
        // unlike the toast helpers, this method does not check for a null context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ViewInflater.getContext().startActivity(intent);
    }

    public static void showToastText(CharSequence text) {
        // Null or empty text shows nothing.
        if (ViewInflater.getContext() != null && !TextUtils.isEmpty(text)) {
            Toast.makeText(ViewInflater.getContext(), text, Toast.LENGTH_SHORT).show();
        }
    }

    public static boolean startActivityWithAnim(Activity activity, Intent intent) {
        try {
            // If startActivity throws, for example with no matching activity, the error is
            // printed, no animation is applied and false is returned.
            activity.startActivity(intent);

            // Apply the configured transition animation, if any.
            ViewInflater.AnimConfig res = ViewInflater.getAnimConfig();
            if (res != null) {
                // overridePendingTransition is called after startActivity so it applies to this
                // transition.
                activity.overridePendingTransition(res.enterAnim, res.exitAnim);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

}

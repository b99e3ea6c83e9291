package cn.m4399.operate;

import android.app.Activity;
import android.app.Dialog;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The loading dialog of an activity, shown while a popup's data loads and dismissed when the
 * popup closes or its request fails.
 */
public class LoadingDialog {
    private static final Map<Activity, WeakReference<Dialog>> shown = new WeakHashMap<>();

    public static void show(Activity activity) {
        dismiss(activity);
        shown.put(activity, new WeakReference<Dialog>(app.ui.ProgressDialog.show(activity, ResourceHelper.getStringRes("m4399_ope_loading"))));
    }

    public static void dismiss(Activity activity) {
        WeakReference<Dialog> ref = shown.remove(activity);
        Dialog dialog = ref != null ? ref.get() : null;
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}

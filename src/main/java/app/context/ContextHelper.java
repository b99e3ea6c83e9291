/*
 * Static helpers that pass straight through to Context: a permission check against this process's
 * pid and uid, a drawable lookup, and starting an activity with an options bundle. A null
 * permission is rejected with IllegalArgumentException before Context is called.
 */
package app.context;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Process;

public class ContextHelper {
    private static final Object LOCK = new Object();

    public static int checkSelfPermission(Context context, String permission) {
        if (permission == null) {
            throw new IllegalArgumentException("permission is null");
        }
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    public static Drawable getDrawable(Context context, int id) {
        return context.getDrawable(id);
    }

    public static void startActivity(Context context, Intent intent, Bundle bundle) {
        context.startActivity(intent, bundle);
    }
}

/*
 * Shows a dialog that cannot be cancelled by touch or the default back handling and holds a
 * spinning image. The layout is set in onCreate, and the image and rotation animation are applied
 * whenever window focus changes.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import cn.m4399.operate.ResourceHelper;

public class LoadingDialog extends AlertDialog {
    private final int imageRes;

    public LoadingDialog(final Context context, int imageRes) {
        super(context);
        this.imageRes = imageRes;

        setCancelable(false);
        setCanceledOnTouchOutside(false);

        // Dismisses on the release of any key. Only back key events are reported as consumed, so
        // the default back handling never runs while other keys still pass on.
        setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    dialog.dismiss();
                }
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceHelper.getLayoutId("umcsdk_loading_alert"));
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs on every focus change, gained or lost, so the image is reset and the animation
        // restarted each time. The lookup depends on the layout that onCreate has already set.
        ImageView loadingView = findViewById(ResourceHelper.getViewId("ct_account_login_loading"));
        loadingView.setImageResource(imageRes);
        loadingView.startAnimation(AnimationUtils.loadAnimation(getContext(),
                ResourceHelper.getAnimId("ct_account_rotate_anim_iv")));
    }
}

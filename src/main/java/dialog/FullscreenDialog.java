/*
 * Base for full-screen, non-cancelable dialogs. A subclass fills a frame container with its body,
 * and a back button over it calls the subclass's onCloseRequested.
 */
package dialog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.annotation.NonNull;

import app.ui.AbsDialog;
import cn.m4399.operate.ResourceHelper;

public abstract class FullscreenDialog extends AbsDialog {
    public FullscreenDialog(@NonNull Context context) {
        super(context, new AbsDialog.DialogBuilder()
                .setThemeRes(android.R.style.Theme_Black_NoTitleBar_Fullscreen)
                .setLayout(ResourceHelper.layout("m4399_ope_fullscreen_dialog"))
                .setWidthRes(ViewGroup.LayoutParams.MATCH_PARENT)
                .setCancelable(false));
    }

    @Override
    protected final void bindBody() {
        FrameLayout container = findViewById(ResourceHelper.id("m4399_ope_id_fl_container"));
        setupContent(container);

        ImageButton backBtn = findViewById(ResourceHelper.id("m4399_ope_id_ibtn_back"));
        // Done after setupContent so the button stays drawn above whatever the subclass just
        // added.
        backBtn.bringToFront();
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCloseRequested();
            }
        });
    }

    /**
     * Left empty; all views are wired in bindBody, which subclasses cannot override.
     */
    @Override
    protected void bindContent() {

    }

    protected abstract void setupContent(@NonNull FrameLayout container);

    protected abstract void onCloseRequested();
}

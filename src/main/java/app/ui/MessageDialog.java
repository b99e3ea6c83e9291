/*
 * Confirmation dialog whose body is an optional scrollable message. Every constructor forces a
 * fixed width and the confirm layout onto the given builder before passing it on.
 */
package app.ui;

import android.app.Activity;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.ViewStub;
import android.widget.TextView;

import cn.m4399.operate.ResourceHelper;

/**
 * Dialog that displays a scrollable message.
 */
public class MessageDialog extends ActionDialog {

    private CharSequence message;

    public MessageDialog(Activity context, DialogBuilder builder) {
        // The caller's builder is modified in place, so a builder reused for another dialog keeps
        // this width and layout.
        super(context, builder
                .setWidthRes(ResourceHelper.getDimen("m4399_dialog_width_304"))
                .setLayout(ResourceHelper.getLayout("m4399_ope_support_dialog_confirm_layout")));
    }

    @Override
    protected void bindBody() {
        // Inflate the message view only when there is a message.
        if (!TextUtils.isEmpty(message)) {
            ViewStub stub = findViewById(ResourceHelper.getId("m4399_component_stub_msg_view"));
            stub.inflate();

            TextView msg = findViewById(ResourceHelper.getId("m4399_component_tv_message"));
            // The scrolling movement method lets a long message scroll inside its own TextView.
            msg.setMovementMethod(new ScrollingMovementMethod());
            msg.setText(message);
        }
    }

    public MessageDialog(Activity context, DialogBuilder builder, int msgRes) {
        this(context, builder);
        // Assigned after the superclass constructor returns. bindBody reads it only from onCreate,
        // which runs when the dialog is first created or shown.
        this.message = context.getString(msgRes);
    }

    public MessageDialog(Activity context, DialogBuilder builder, CharSequence msg) {
        this(context, builder);
        this.message = msg;
    }
}

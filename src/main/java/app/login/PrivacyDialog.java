/*
 * Abstract confirmation dialog for privacy terms, using the layout that AuthPageConfig supplies.
 * Cancel only dismisses, while confirm calls onConfirm and then dismisses. The privacy text view
 * shows clickable link text built from the config, and link taps go to onPrivacyLinkClick with the
 * owner activity. Subclasses supply the confirm and link-click behaviour.
 */
package app.login;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.m4399.operate.AuthPageConfig;
import cn.m4399.operate.PrivacyProtocols;
import cn.m4399.operate.PrivacyTextBuilder;
import cn.m4399.operate.ResourceHelper;

public abstract class PrivacyDialog extends Dialog {
    private final int layoutRes;

    public PrivacyDialog(@NonNull Activity activity, AuthPageConfig operatorLoginConfig) {
        // The theme is applied and the layout id read at construction, so onCreate only inflates
        // it.
        super(activity, ResourceHelper.getStyleId("ct_account_dialog_theme"));
        layoutRes = operatorLoginConfig.getDialogLayout();
        // The owner activity set next is what the link builder's getActivity returns.
        config = operatorLoginConfig;
        // 定义 context
        setOwnerActivity(activity);
    }

    public abstract void onConfirm();

    public abstract void onPrivacyLinkClick(Activity activity, PrivacyProtocols.LinkPrivacy linkPrivacy);

    private final AuthPageConfig config;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutRes);
        // 取消
        findViewById(ResourceHelper.getViewId("ct_account_dialog_cancel")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        findViewById(ResourceHelper.getViewId("ct_account_dialog_confirm")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // onConfirm runs before dismiss, so the subclass acts while the dialog is still
                // showing.
                onConfirm();
                dismiss();
            }
        });

        // 隐私协议
        TextView privacy = findViewById(ResourceHelper.getViewId("ct_account_dialog_privacy"));
        // LinkMovementMethod makes the clickable spans respond to taps. The transparent highlight
        // hides the tap selection color.
        privacy.setMovementMethod(LinkMovementMethod.getInstance());
        privacy.setHighlightColor(getContext().getResources().getColor(android.R.color.transparent));
        privacy.setText(new PrivacyTextBuilder() {
            @Override
            public Activity getActivity(View view) {
                return PrivacyDialog.this.getOwnerActivity();
            }

            @Override
            protected void onLinkClick(Activity activity, PrivacyProtocols.LinkPrivacy privacy) {
                onPrivacyLinkClick(activity, privacy);
            }
        }.build(config));
    }
}

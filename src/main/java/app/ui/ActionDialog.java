/*
 * Fills a dialog's title and up to two action buttons from its DialogBuilder, leaving the body to
 * subclasses through bindBody. A button exists when it has text or a positive string resource. Its
 * ViewStub is then inflated, its label set and its click forwarded to the builder listener with
 * the matching DialogInterface button constant. The action row is styled by button count: a
 * divider for two, single-button backgrounds for one, and hidden action areas for none.
 */
package app.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.m4399.operate.ResourceHelper;

public abstract class ActionDialog extends AbsDialog {

    @Override
    protected void bindContent() {
        if (builder.title != null) {
            setTitle(builder.title);
        } else if (builder.titleRes > 0) {
            setTitle(builder.titleRes);
        } else {
            TextView title = findViewById(ResourceHelper.getId("m4399_id_tv_dialog_title"));
            if (title != null && TextUtils.isEmpty(title.getText())) {
                title.setVisibility(View.GONE);
            }
        }

        // Each stub must be inflated before its text view can be found by id.
        boolean hasNegative = hasButton(builder.negativeText,
                builder.negativeRes);
        if (hasNegative) {
            inflateStub(ResourceHelper.getId("m4399_id_stub_negative_container"));

            // Text takes priority over the resource.
            if (TextUtils.isEmpty(builder.negativeText)) {
                setTextRes(ResourceHelper.getId("m4399_id_tv_negative"), builder.negativeRes);
            } else {
                setText(ResourceHelper.getId("m4399_id_tv_negative"), builder.negativeText);
            }

            if (builder.negativeListener != null) {
                setButtonListener(ResourceHelper.getId("m4399_id_tv_negative"),
                        DialogInterface.BUTTON_NEGATIVE, builder.negativeListener);
            }
        }
        boolean hasPositive = hasButton(builder.positiveText,
                builder.positiveRes);
        if (hasPositive) {
            inflateStub(ResourceHelper.getId("m4399_id_stub_positive_container"));

            // Text takes priority over the resource.
            if (TextUtils.isEmpty(builder.positiveText)) {
                setTextRes(ResourceHelper.getId("m4399_id_tv_positive"), builder.positiveRes);
            } else {
                setText(ResourceHelper.getId("m4399_id_tv_positive"), builder.positiveText);
            }

            if (builder.positiveListener != null) {
                setButtonListener(ResourceHelper.getId("m4399_id_tv_positive"),
                        DialogInterface.BUTTON_POSITIVE, builder.positiveListener);
            }
        }

        // The actions container is visible when either button exists.
        setVisibleOrGone(ResourceHelper.getId("m4399_id_dialog_actions_container"), hasNegative || hasPositive);
        if (hasNegative && hasPositive) {
            inflateStub(ResourceHelper.getId("m4399_id_stub_vertical_divider"));
        } else {
            if (hasNegative) {
                // Used without a null check, so the layout must provide this view once its stub is
                // inflated. A lone negative button also takes the primary color.
                TextView negative = this.findViewById(ResourceHelper.getId("m4399_id_tv_negative"));
                negative.setTextColor(ResourceHelper.getColor(ResourceHelper.getColorRes("m4399_color_primary")));
                negative.setBackgroundResource(ResourceHelper.getDrawable("m4399_ope_support_dialog_btn_single_bg"));
            }

            if (hasPositive) {
                View positive = findViewById(ResourceHelper.getId("m4399_id_tv_positive"));
                positive.setBackgroundResource(ResourceHelper.getDrawable("m4399_ope_support_dialog_btn_single_bg"));
            }

            if (!hasNegative && !hasPositive) {
                View container = findViewById(ResourceHelper.getId("m4399_id_ll_container"));
                if (container != null) {
                    container.setVisibility(View.GONE);
                }

                View divider = findViewById(ResourceHelper.getId("m4399_id_divider"));
                if (divider != null) {
                    divider.setVisibility(View.GONE);
                }
            }
        }

        // Applies the width at bind time as well as on focus changes.
        applyWidth();
    }

    /**
     * E.g. null text and res 0 give false; empty text with a resource gives true, and the label
     * then comes from the resource.
     */
    private boolean hasButton(CharSequence text, int res) {
        return !TextUtils.isEmpty(text) || res > 0;
    }

    public ActionDialog(@NonNull Activity context, DialogBuilder builder) {
        super(context, builder);
    }

    /**
     * Adapts a DialogInterface listener to a view click, passing this dialog and which, e.g.
     * BUTTON_POSITIVE (-1). The dialog is not dismissed here, so the listener has to do that
     * itself.
     */
    protected void setButtonListener(int id, final int which,
                                     final DialogInterface.OnClickListener listener) {
        View view = findViewById(id);
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onClick(ActionDialog.this, which);
                }
            });
        }
    }
}

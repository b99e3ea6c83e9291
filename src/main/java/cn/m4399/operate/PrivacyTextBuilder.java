/*
 * Formats the items' names into the protocol's template, then marks each link item's name in the
 * result with a clickable span. Subclasses decide which activity a tapped view belongs to and what
 * opening a link does.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.annotation.NonNull;

/**
 * Builds the privacy sentence of a login page: the options' text with each item's name filled in,
 * each link's name coloured and tappable.
 */
public abstract class PrivacyTextBuilder {

    /**
     * The activity a tapped link opens its page from.
     */
    public abstract Activity getActivity(View view);

    protected abstract void onLinkClick(Activity activity, PrivacyProtocols.LinkPrivacy privacy);

    public SpannableStringBuilder build(AuthPageConfig config) {
        PrivacyProtocols protocols = config.getPrivacyPolicy();
        PrivacyProtocols.Privacy[] items = protocols.getPrivacies();
        Object[] names = new Object[items.length];
        for (int i = 0; i < items.length; i++) {
            // A null item still takes a slot as an empty name, so the n-th placeholder keeps
            // matching the n-th item.
            names[i] = items[i] == null ? "" : items[i].getName();
        }
        // A template string wins over the resource id. With fewer items than placeholders,
        // String.format throws MissingFormatArgumentException.
        String text = protocols.getName() != null
                ? String.format(protocols.getName(), names)
                : ResourceHelper.formatString(protocols.getNameResId(), names);
        SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        for (final PrivacyProtocols.Privacy item : items) {
            // A null item fails the instanceof test, so getName is not called on it here.
            if (!(item instanceof PrivacyProtocols.LinkPrivacy) || item.getName().isEmpty()) {
                continue;
            }
            // Only the first occurrence is marked. If the text before the slot already contains
            // the name, or two links share a name, that first place gets the span.
            int start = text.indexOf(item.getName());
            if (start < 0) {
                continue;
            }
            ssb.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    Activity activity = getActivity(widget);
                    if (ActivityUtils.isAlive(activity)) {
                        onLinkClick(activity, (PrivacyProtocols.LinkPrivacy) item);
                    }
                }

                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    // Colour 0 keeps the paint's current colour.
                    if (item.getColor() != 0) {
                        ds.setColor(item.getColor());
                    }
                    ds.setUnderlineText(false);
                }
            }, start, start + item.getName().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return ssb;
    }
}

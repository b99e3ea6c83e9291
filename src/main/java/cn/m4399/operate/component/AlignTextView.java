package cn.m4399.operate.component;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.Callback;
import model.Result;

/**
 * A TextView for the SDK's server-given texts: simple HTML, whose &lt;a&gt; labels are handed to a
 * callback when clicked instead of being opened.
 */
public class AlignTextView extends TextView {

    private Callback<String> labelCallback;

    public AlignTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Clicks on a label reach the callback as a successful result whose data is the label's href.
     */
    public void setOnALabelClick(Callback<String> callback) {
        this.labelCallback = callback;
    }

    /**
     * @param html        the text, simple HTML
     * @param color       text color
     * @param lineSpacing extra space between lines, in dp
     * @param textSizeSp  text size, in sp
     */
    public void setStyledText(String html, int color, float lineSpacing, int textSizeSp) {
        setTextColor(color);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, lineSpacing,
                getResources().getDisplayMetrics()), 1.0f);

        Spanned spanned = Html.fromHtml(html == null ? "" : html);
        SpannableStringBuilder text = new SpannableStringBuilder(spanned);
        for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            final String href = span.getURL();
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            int flags = text.getSpanFlags(span);
            text.removeSpan(span);
            text.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    if (labelCallback != null) {
                        labelCallback.onResult(new Result<String>(Result.SUCCESS, href));
                    }
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    // Link color, without the underline.
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false);
                }
            }, start, end, flags);
        }
        setText(text);
        setMovementMethod(LinkMovementMethod.getInstance());
    }
}

/*
 * Small text utilities: styled string formatting, date formatting, an all-non-empty check,
 * clipboard copy and null-to-empty conversion.
 */
package cn.m4399.operate;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TextHelper {

    @SafeVarargs
    public static CharSequence formatSpans(int resIdStringFmt, Pair<String, CharacterStyle[]>... args) {
        String[] strings = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            strings[i] = args[i].first;
        }
        String text = ResourceUtils.format(resIdStringFmt, strings);
        SpannableStringBuilder spannable = new SpannableStringBuilder(text);
        try {
            for (Pair<String, CharacterStyle[]> span : args) {
                String fragment = span.first;
                int index = text.indexOf(fragment);
                for (CharacterStyle style : span.second) {
                    // With EXCLUSIVE_INCLUSIVE, text inserted at the span's end takes the style
                    // and text inserted at its start does not.
                    spannable.setSpan(style, index, index + fragment.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return spannable;
    }

    public static String formatDate(long timeMillis, String fmt) {
        // Builds a new formatter on each call, using the device's default locale and time zone.
        return new SimpleDateFormat(fmt, Locale.getDefault()).format(new Date(timeMillis));
    }

    public static boolean allNotEmpty(CharSequence ...strings) {
        // A null array gives false, but a call with no arguments gives true.
        if (strings == null) {
            return false;
        }
        for (CharSequence str : strings) {
            if (TextUtils.isEmpty(str)) {
                return false;
            }
        }
        return true;
    }

    public static void copyToClipboard(String text) {
        ClipboardManager clipboard = (ClipboardManager) ViewInflater.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // Copies nothing if the clipboard service is not available.
        if (clipboard != null) {
            ClipData clipData = ClipData.newPlainText("", text);
            clipboard.setPrimaryClip(clipData);
        }
    }

    @NonNull
    public static String nonNullOrEmpty(@Nullable String origin) {
        // Maps null to an empty string and returns any other value unchanged.
        return origin != null ? origin : "";
    }
}

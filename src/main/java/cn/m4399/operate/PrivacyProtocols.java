/*
 * Describes a privacy statement line: a format string, given either as text or as a string
 * resource, plus the privacies whose names fill it. Privacy carries a name and a color,
 * LinkPrivacy adds a URL, and OperatorPrivacy computes its name and URL from the detected operator
 * on every call. getErrorResId reports whether a non-empty list lacks the operator's own terms.
 */
package cn.m4399.operate;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import app.login.Operator;

/**
 * 隐私协议的 TextSpan。
 */
public class PrivacyProtocols {

    @StringRes
    private int nameResId;
    private String name;
    private Privacy[] privacies = new Privacy[]{};

    /**
     * Leaves nameResId at 0; a null array keeps the empty default, so getPrivacies never returns
     * null.
     */
    public PrivacyProtocols(String name, Privacy... privacies) {
        this.name = name;
        if (privacies != null) {
            this.privacies = privacies;
        }
    }

    /**
     * 0 means no error, either because the list is empty or because it holds an OperatorPrivacy.
     * Example: two LinkPrivacy entries and no OperatorPrivacy return the missing-operator-privacy
     * string id.
     */
    public final int getErrorResId() {
        if (privacies.length == 0) {
            return 0;
        }
        for (Privacy privacy : privacies) {
            if (privacy instanceof OperatorPrivacy) {
                return 0;
            }
        }
        return ResourceHelper.getStringId("m4399_login_error_no_operator_privacy");
    }

    /**
     * Leaves name null, which PrivacyTextAttr takes as the signal to format from nameResId
     * instead.
     */
    public PrivacyProtocols(@StringRes int nameResId, Privacy... privacies) {
        this.nameResId = nameResId;
        if (privacies != null) {
            this.privacies = privacies;
        }
    }

    /**
     * 用于隐私条款名称的 TextSpan。
     */
    public static class Privacy {
        protected final String name;
        protected final int color;

        public Privacy(String name, int color) {
            this.name = name;
            this.color = color;
        }

        public int getColor() {
            return this.color;
        }

        public String getName() {
            return this.name;
        }
    }

    /**
     * 用于 "协议/条款" 的点击 TextSpan
     */
    public static class LinkPrivacy extends Privacy {
        // Link of privacy.
        protected final String url;

        public LinkPrivacy(String name, int color, String url) {
            super(name, color);
            this.url = url;
        }

        public String getUrl() {
            return this.url;
        }

        @NonNull
        @Override
        public String toString() {
            return "Privacy{" +
                    "name='" + name + '\'' +
                    ", url='" + url + '\'' +
                    '}';
        }
    }

    /**
     * A color resource of 0 stays 0 rather than being resolved.
     */
    private static int resolveColor(int res) {
        return res == 0 ? 0 : ResourceHelper.getColor(res);
    }

    private static String formatString(int res, Object... args) {
        return ResourceHelper.formatString(res, args);
    }

    public static class OperatorPrivacy extends LinkPrivacy {

        public OperatorPrivacy(@ColorRes int color) {
            // The name and URL passed up are empty; the overrides below supply the real ones.
            super("", resolveColor(color), "");
        }

        @Override
        public String getName() {
            // Built fresh on each call: the operator's resource string is formatted into the
            // link-span format string.
            return formatString(ResourceHelper.getStringId("ct_account_fmt_link_privacy_span"), formatString(Operator.detect().getSpResource()));
        }

        @Override
        public String getUrl() {
            return formatString(Operator.detect().getPrivacyResource());
        }
    }

    public Privacy[] getPrivacies() {
        return this.privacies;
    }

    public int getNameResId() {
        return nameResId;
    }

    public String getName() {
        return name;
    }
}

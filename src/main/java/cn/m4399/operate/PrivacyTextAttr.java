/*
 * Holds the styling and content of the privacy text view. readAttribute takes textColor, textSize
 * and tag from parsed attributes, and applyConfig fills the text from a PrivacyProtocols
 * description. Link colors fall back to the tag color unless a privacy supplied one, and clickable
 * link positions map to the collected link privacies.
 */
package cn.m4399.operate;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class PrivacyTextAttr extends ValueAttributeParser {
    String text;
    int textSize;
    int textColor;
    /**
     * transparent marks opColor and apColor as not set; getOpColor and getApColor test for it.
     */
    private int opColor = android.R.color.transparent;
    private int tagColor;
    private int apColor = android.R.color.transparent;
    // 用来配置 "协议名称" 和 "地址" 的映射表。
    private final List<PrivacyProtocols.LinkPrivacy> privacyPairs = new ArrayList<>();

    @Override
    void readAttribute(String name, String value, int position) {
        // Unknown attribute names are ignored.
        if ("textColor".equals(name)) {
            this.textColor = parseColor(value, 0x66000000);
        } else if ("textSize".equals(name)) {
            this.textSize = parseSize(value, 12);
        } else if ("tag".equals(name)) {
            this.tagColor = parseColor(value, 0xFF0090FF);
        }
    }

    public void applyConfig(PrivacyProtocols protocols) {
        PrivacyProtocols.Privacy[] privacies = protocols.getPrivacies();

        String[] names = new String[privacies.length];
        for (int i = 0; i < privacies.length; i++) {
            PrivacyProtocols.Privacy privacy = privacies[i];
            // OperatorPrivacy is tested first because it is also a LinkPrivacy; operator entries
            // get a fixed marker in the text and never enter privacyPairs.
            boolean isOp = privacy instanceof PrivacyProtocols.OperatorPrivacy;
            names[i] = isOp ? "$$运营商条款$$" : privacy.getName();

            if (isOp) {
                // When several entries match, the last one's color wins.
                this.opColor = privacy.getColor();
            } else if (privacy instanceof PrivacyProtocols.LinkPrivacy) {
                this.apColor = privacy.getColor();
                privacyPairs.add((PrivacyProtocols.LinkPrivacy) privacy);
            }
        }

        // Each name fills one %s in order. Example: entries [link A, operator, link B] give names
        // [A, marker, B] and privacyPairs [A, B].
        if (protocols.getName() != null) {
            this.text = String.format(protocols.getName(), names);
        } else {
            this.text = ResourceHelper.formatString(protocols.getNameResId(), names);
        }
    }

    /**
     * position counts link privacies only, so in the example above position 1 is B; out of range
     * gives an empty string.
     */
    String getPrivacyUrl(int position) {
        return position > -1 && position < privacyPairs.size() ? privacyPairs.get(position).getUrl() : "";
    }

    String getPrivacyName(int position) {
        return position > -1 && position < privacyPairs.size() ? privacyPairs.get(position).getName() : "";
    }

    @Override
    @NonNull
    public String toString() {
        return "CmPrivacyAttr{" +
                "text='" + text + '\'' +
                ", textSize=" + textSize +
                ", textColor=" + textColor +
                ", opColor=" + opColor +
                ", tagColor=" + tagColor +
                ", apColor=" + apColor +
                ", privacyPairs=" + Arrays.toString(privacyPairs.toArray()) +
                '}';
    }

    @Override
    boolean matchesLoadingView(int id) {
        return ResourceHelper.getId("ct_auth_privacy_text") == id;
    }

    int getApColor() {
        return apColor == android.R.color.transparent ? tagColor : apColor;
    }

    int getOpColor() {
        return opColor == android.R.color.transparent ? tagColor : opColor;
    }
}

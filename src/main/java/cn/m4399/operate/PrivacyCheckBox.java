/*
 * Records the size and two button images of one privacy check box from layout attributes, as the
 * parser base class hands them to readAttribute.
 */
package cn.m4399.operate;

import androidx.annotation.NonNull;

final class PrivacyCheckBox extends ValueAttributeParser {
    int width;
    int height;
    String imgChecked;
    String imgUnchecked;

    @NonNull
    @Override
    public String toString() {
        return "PrivacyCheckBox{"
                + "width="
                + width
                + ", height="
                + height
                + ", imgUnchecked='"
                + imgUnchecked
                + '\''
                + ", imgChecked='"
                + imgChecked
                + '\''
                + '}';
    }

    @Override
    void readAttribute(String name, String value, int id) {
        // Width and height both go through parseDimension with 14 as its second argument; any
        // attribute other than the three matched here is ignored.
        if ("layout_width".equals(name)) {
            width = parseDimension(value, 14);
        } else if ("layout_height".equals(name)) {
            height = parseDimension(value, 14);
        } else if ("button".equals(name)) {
            PrivacyCheckBoxParser boxParser = new PrivacyCheckBoxParser();
            boxParser.parse(id, "ct_account_auth_privacy_uncheck", "ct_account_auth_privacy_checked");
            imgUnchecked = boxParser.uncheckedImg;
            imgChecked = boxParser.checkedImg;
        }
    }

    @Override
    boolean matchesLoadingView(int id) {
        // Matches only the view whose id equals the ct_auth_privacy_checkbox resource id.
        return ResourceHelper.getIdRes("ct_auth_privacy_checkbox") == id;
    }
}

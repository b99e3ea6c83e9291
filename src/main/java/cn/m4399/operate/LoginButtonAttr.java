/*
 * Collects the login button's text colour, text, text size and side margins from attributes handed
 * to readAttribute one at a time. Names it doesn't know are ignored, and each parse gets the
 * current value as its fallback.
 */
package cn.m4399.operate;

/**
 * The login button's text in a theme layout.
 */
class LoginButtonAttr extends ValueAttributeParser {
    int textColor = 0xFFFFFFFF;
    String buttonText = "";
    int buttonTextSize = 16;
    int marginLeft;
    int marginRight;

    @Override
    void readAttribute(String name, String value, int referenceValue) {
        if ("textColor".equals(name)) {
            textColor = parseColor(value, textColor);
        } else if ("text".equals(name)) {
            // A nonzero reference is a string resource id and takes precedence over the literal
            // value.
            buttonText = referenceValue != 0 ? ResourceHelper.getString(referenceValue) : value;
        } else if ("textSize".equals(name)) {
            buttonTextSize = parseSize(value, buttonTextSize);
        } else if ("layout_marginLeft".equals(name)) {
            marginLeft = parseDimension(value, marginLeft);
        } else if ("layout_marginRight".equals(name)) {
            marginRight = parseDimension(value, marginRight);
        }
    }

    @Override
    boolean matchesLoadingView(int viewId) {
        return ResourceHelper.getId("ct_account_login_text") == viewId;
    }
}

/*
 * Collects the login button's place from a theme layout: the parent parser passes each attribute
 * of the view accepted by matchesLoadingView to readAttribute, which keeps the parsed whole
 * numbers.
 */
package cn.m4399.operate;

/**
 * The login button's place in a theme layout: its offset from the top, height and side margins.
 */
class TopAreaAttr extends ValueAttributeParser {
    int offsetY = 240;
    int buttonHeight = 44;
    int numberSize = 20;
    int marginLeft;
    int marginRight;

    @Override
    void readAttribute(String name, String value, int referenceValue) {
        if ("layout_marginTop".equals(name)) {
            // A value such as "16dp" is stripped to "16" and gives 16; "match_parent" is stripped
            // to nothing, fails to parse and keeps the current value.
            offsetY = parseDimension(value, offsetY);
        } else if ("layout_height".equals(name)) {
            buttonHeight = parseDimension(value, buttonHeight);
        } else if ("layout_marginLeft".equals(name)) {
            marginLeft = parseDimension(value, marginLeft);
        } else if ("layout_marginRight".equals(name)) {
            marginRight = parseDimension(value, marginRight);
        }
    }

    @Override
    boolean matchesLoadingView(int viewId) {
        return ResourceHelper.getId("ct_account_login_btn") == viewId;
    }
}

/*
 * Reads the navigation bar's background colour and its title text colour and size from attributes
 * passed one at a time, falling back to the current value. It recognises its view by the nav
 * layout id.
 */
package cn.m4399.operate;

/**
 * The navigation bar of a theme layout: its colour and title text.
 */
class NavBarAttr extends ValueAttributeParser {
    int color = 0xFFFFFFFF;
    int textSize = 17;
    int textColor = 0xFF333333;

    @Override
    void readAttribute(String name, String value, int referenceValue) {
        if ("background".equals(name)) {
            color = parseColor(value, color);
        } else if ("textColor".equals(name)) {
            textColor = parseColor(value, textColor);
        } else if ("textSize".equals(name)) {
            textSize = parseSize(value, textSize);
        }
    }

    @Override
    boolean matchesLoadingView(int viewId) {
        return ResourceHelper.getId("ct_account_nav_layout") == viewId;
    }
}

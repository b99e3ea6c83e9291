package cn.m4399.operate;

/**
 * The title bar of the carrier's privacy web page.
 */
class WebTitleAttr extends ValueAttributeParser {
    int titleBarColor = 0xFFFFFFFF;
    int titleTextColor = 0xFF333333;

    /**
     * The bar takes the page's back colour, when one is set.
     */
    void applyBackColor(int color) {
        if (color != 0) {
            titleBarColor = color;
        }
    }

    @Override
    void readAttribute(String name, String value, int referenceValue) {
        if ("textColor".equals(name)) {
            titleTextColor = parseColor(value, titleTextColor);
        }
    }

    @Override
    boolean matchesLoadingView(int viewId) {
        return ResourceHelper.getId("ct_account_webview_title") == viewId;
    }
}

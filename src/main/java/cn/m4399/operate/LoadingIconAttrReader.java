/*
 * Picks the loading view's icon resource from its layout attributes, and falls back to a default
 * drawable.
 */
package cn.m4399.operate;

class LoadingIconAttrReader extends ValueAttributeParser {

    int iconRes;

    @Override
    void readAttribute(String attributeName, String simpleValue, int referenceValue) {
        if ("src".equals(attributeName)) {
            iconRes = referenceValue;
        }

        // Runs on every attribute, so the default is set early, and a later src attribute with a
        // reference overwrites it.
        if (iconRes == 0) {
            iconRes = ResourceHelper.getDrawableRes("ct_account_login_loading_icon");
        }
    }

    @Override
    boolean matchesLoadingView(int viewId) {
        return ResourceHelper.getIdRes("ct_account_login_loading") == viewId;
    }
}

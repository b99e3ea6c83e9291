package cn.m4399.operate;

/**
 * Stand-in for the China Mobile one-key login SDK's auth page theme (a sign-in service, not
 * served). The stand-in page uses the layout, the privacy box state, the privacy text and the
 * loading hook; the other settings are taken and kept by the builder only.
 */
public class LoginUiConfig {
    int authLayout;
    boolean privacyChecked;
    String privacyText = "";
    LoadingListener loadingListener;

    public int getAuthLayout() {
        return authLayout;
    }

    public boolean isPrivacyChecked() {
        return privacyChecked;
    }

    public String getPrivacyText() {
        return privacyText;
    }

    public LoadingListener getLoadingListener() {
        return loadingListener;
    }

    public static class Builder {
        private final LoginUiConfig config = new LoginUiConfig();

        /**
         * This setter, like every other one here that writes no field, ignores its arguments, so
         * the page looks the same whatever they are; the SDK's builder applies each of them to its
         * auth page.
         */
        public Builder setFullScreen(boolean b) { return this; }
        public Builder setBackPressedEnabled(boolean b) { return this; }
        public Builder setThemeId(int id) { return this; }
        public Builder setAuthLayout(int layout) { config.authLayout = layout; return this; }
        public Builder setStatusBar(int color, boolean dark) { return this; }
        public Builder setNavColor(int color, boolean b) { return this; }
        public Builder setNavTextSize(int size) { return this; }
        public Builder setNavTextColor(int color) { return this; }
        public Builder setWebNavTextColor(int color) { return this; }
        public Builder setNumberColor(int color) { return this; }
        public Builder setNumberSize(int size) { return this; }
        public Builder setNumberOffsetY(int y) { return this; }
        public Builder setLoginButtonText(String text, int color, int size, boolean bold) { return this; }
        public Builder setLoginButtonOffsetY(int y) { return this; }
        public Builder setLoginButtonSize(int w, int h) { return this; }
        public Builder setLoginButtonMargin(int l, int r) { return this; }
        public Builder setLoadingListener(LoadingListener l) { config.loadingListener = l; return this; }
        public Builder setCheckedImage(String name) { return this; }
        public Builder setUncheckedImage(String name) { return this; }
        public Builder setCheckBoxImages(String checked, String unchecked, int w, int h) { return this; }
        public Builder setPrivacyChecked(boolean checked) { config.privacyChecked = checked; return this; }

        /**
         * Only the text is kept, and the four clause names and their links are dropped, unlike in
         * the SDK.
         */
        public Builder setPrivacyClauses(String text, String n1, String u1, String n2, String u2, String n3,
                                         String u3, String n4, String u4) {
            config.privacyText = text;
            return this;
        }

        public Builder setPrivacyText(int size, int color, int opColor, boolean b1, boolean b2) { return this; }
        public Builder setPrivacyClauseColor(int color, int clauseColor) { return this; }
        public Builder setPrivacyMargin(int l, int r) { return this; }
        public Builder setPrivacyOffsetY(int y) { return this; }
        public Builder setPrivacyAlignment(int a) { return this; }
        public Builder setUncheckedToast(String text) { return this; }
        public Builder setClauseQuoted(boolean b) { return this; }
        public Builder setWebTitleLayout(int layout, String backIdName) { return this; }
        public Builder setWebTitleBarColor(int color) { return this; }
        public Builder setWebTitleTextColor(int color) { return this; }

        public LoginUiConfig build() {
            return config;
        }
    }
}

/*
 * Only the auth page's layout and view ids can be read back in this stub; the privacy dialog, web
 * page and transition settings take no effect, whereas the SDK applies them.
 */
package cn.com.chinatelecom.account.sdk;

/**
 * Stand-in for the China Telecom one-key login SDK (a sign-in service, not served): the auth page's
 * layout, the ids of its parts and its transitions.
 */
public class AuthPageConfig {
    int layoutId;
    int[] viewIds = new int[9];
    int dialogLayoutId;
    int[] dialogIds = new int[3];
    int webviewLayoutId;
    int[] webviewIds = new int[3];
    int startEnter, startExit, finishEnter, finishExit;

    public int getAuthActivityLayoutId() {
        return layoutId;
    }

    public int[] getAuthActivityViewIds() {
        return viewIds;
    }

    public static class Builder {
        private final AuthPageConfig config = new AuthPageConfig();

        public Builder setAuthActivityLayoutId(int id) {
            config.layoutId = id;
            return this;
        }

        /**
         * Return, number, brand, login button, loading, login text, other way, check box, privacy.
         */
        public Builder setAuthActivityViewIds(int navReturn, int phone, int brand, int loginButton, int loading,
                                              int loginText, int otherWay, int checkBox, int privacy) {
            config.viewIds = new int[]{navReturn, phone, brand, loginButton, loading, loginText, otherWay,
                    checkBox, privacy};
            return this;
        }

        public Builder setPrivacyDialogLayoutId(int id) {
            config.dialogLayoutId = id;
            return this;
        }

        public Builder setPrivacyDialogViewIds(int privacy, int cancel, int confirm) {
            config.dialogIds = new int[]{privacy, cancel, confirm};
            return this;
        }

        public Builder setWebviewActivityLayoutId(int id) {
            config.webviewLayoutId = id;
            return this;
        }

        public Builder setWebviewActivityViewIds(int back, int progress, int webview) {
            config.webviewIds = new int[]{back, progress, webview};
            return this;
        }

        public Builder setStartActivityTransition(int enter, int exit) {
            config.startEnter = enter;
            config.startExit = exit;
            return this;
        }

        public Builder setFinishActivityTransition(int enter, int exit) {
            config.finishEnter = enter;
            config.finishExit = exit;
            return this;
        }

        public AuthPageConfig build() {
            return config;
        }
    }
}

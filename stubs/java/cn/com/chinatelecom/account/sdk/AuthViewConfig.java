package cn.com.chinatelecom.account.sdk;

import java.util.ArrayList;
import java.util.List;

import cn.com.chinatelecom.account.sdk.inter.OnViewClickListener;

/**
 * Stand-in for the China Telecom one-key login SDK (a sign-in service, not served): what the app
 * sets on the auth page's views (logo, privacy text, click listeners).
 */
public class AuthViewConfig {
    int logoId, logoRes;
    int privacyTextId;
    CharSequence privacyText;
    List<Integer> clickIds = new ArrayList<>();
    OnViewClickListener clickListener;

    public int getLogoId() {
        return logoId;
    }

    public int getLogoRes() {
        return logoRes;
    }

    public CharSequence getPrivacyText() {
        return privacyText;
    }

    public List<Integer> getClickIds() {
        return clickIds;
    }

    public OnViewClickListener getClickListener() {
        return clickListener;
    }

    public static class Builder {
        private final AuthViewConfig config = new AuthViewConfig();

        /**
         * This stub keeps only id and res; width, height, hidden and offsetY, which the SDK uses
         * to size, hide and place the logo, are ignored.
         */
        public Builder setLogoView(int id, int res, int width, int height, boolean hidden, int offsetY) {
            config.logoId = id;
            config.logoRes = res;
            return this;
        }

        public Builder setPrivacyTextView(int id, CharSequence text) {
            config.privacyTextId = id;
            config.privacyText = text;
            return this;
        }

        public Builder setPrivacyWebviewActivity(int navId, int titleId) {
            return this;
        }

        public Builder setViewClickListener(List<Integer> ids, OnViewClickListener listener) {
            config.clickIds = new ArrayList<>(ids);
            config.clickListener = listener;
            return this;
        }

        public AuthViewConfig build() {
            return config;
        }
    }
}

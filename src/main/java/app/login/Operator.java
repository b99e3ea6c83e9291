/*
 * Classifies the SIM's operator code into a carrier constant. Each constant supplies resource ids
 * for its service name, privacy protocol text and default logo. createApi maps a provider id from
 * ClientConfig to a login implementation. PROVIDER_ALIASES maps lowercase constant names to the
 * major keys used in the provider configuration.
 */
package app.login;

import android.content.Context;
import android.telephony.TelephonyManager;

import cn.m4399.operate.CmUnionLogin;
import cn.m4399.operate.LoginProvider;
import cn.m4399.operate.Logger;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.TianyiLoginManager;
import cn.m4399.operate.ViewInflater;
import cn.m4399.operate.account.onekey.cu.CuAccountLogin;

import model.RequestParams;

public enum Operator {
    Mobile {
        public int getSpResource() {
            return ResourceHelper.getStringId("m4399_login_sp_mobile");
        }

        public int getPrivacyResource() {
            return ResourceHelper.getStringId("m4399_login_privacy_protocol_mobile");
        }

        public int getDefaultLogo() {
            return ResourceHelper.getDrawableId("mobile_account_default_app_logo");
        }
    },
    Unicom {
        public int getSpResource() {
            return ResourceHelper.getStringId("m4399_login_sp_unicom");
        }

        public int getPrivacyResource() {
            return ResourceHelper.getStringId("m4399_login_privacy_protocol_unicom");
        }

        public int getDefaultLogo() {
            return ResourceHelper.getDrawableId("unicom_account_default_app_logo");
        }
    },
    Telecom {
        public int getSpResource() {
            return ResourceHelper.getStringId("m4399_login_sp_telecom");
        }

        public int getPrivacyResource() {
            return ResourceHelper.getStringId("m4399_login_privacy_protocol_telecom");
        }

        public int getDefaultLogo() {
            return ResourceHelper.getDrawableId("ct_account_default_app_logo");
        }

    },
    /**
     * Returns 0 for every resource id and null from createApi, so callers must check for this
     * constant before using either.
     */
    Other {
        @Override
        public LoginProvider createApi(String provider) {
            return null;
        }

        public int getSpResource() {
            return 0;
        }

        public int getPrivacyResource() {
            return 0;
        }

        public int getDefaultLogo() {
            return 0;
        }
    };

    /**
     * The keys are the lowercased enum names that getCurrentProviderName builds. The values are
     * major keys in ClientConfig's provider lists, for example "telecom" to "tianyi".
     */
    public static final RequestParams<String, String> PROVIDER_ALIASES = new RequestParams<String, String>()
            .with("mobile", "")
            .with("unicom", "")
            .with("telecom", "tianyi");

    /**
     * Compares the SIM operator string with fixed code sets. For example, "46001" gives Unicom,
     * and any unlisted or missing code gives Other.
     */
    public static Operator detect() {
        String code = getSimOperator();
        if ("46000".equals(code) || "46002".equals(code) || "46004".equals(code) || "46007".equals(code)) {
            return Mobile;
        } else if ("46001".equals(code) || "46006".equals(code) || "46009".equals(code)) {
            return Unicom;
        } else if ("46003".equals(code) || "46005".equals(code) || "46011".equals(code)) {
            return Telecom;
        }
        return Other;
    }

    public static String getCurrentProviderName() {
        // Other lowercases to "other", which is not a key, so it yields "unknown".
        return PROVIDER_ALIASES.opt(detect().name().toLowerCase(), "unknown");
    }

    /**
     * Uses the same code sets as detect but returns provider names directly. Unlisted codes give
     * "unknown".
     */
    public static String getProviderForOperator(String operator) {
        if ("46000".equals(operator) || "46002".equals(operator) || "46004".equals(operator) || "46007".equals(operator)) {
            return "";
        } else if ("46001".equals(operator) || "46006".equals(operator) || "46009".equals(operator)) {
            return "unicom";
        } else if ("46003".equals(operator) || "46005".equals(operator) || "46011".equals(operator)) {
            return "tianyi";
        }

        return "unknown";
    }

    /**
     * Logs at error level a formatted message that joins the detected carrier's name resource with
     * the given string resource.
     */
    public static void logLoginInfo(int loginInfo) {
        String sp = ResourceHelper.getString(detect().getSpResource());
        String info = ResourceHelper.getString(loginInfo);
        Logger.error(ResourceHelper.formatString(ResourceHelper.getStringId("m4399_login_3rd_info"), sp, info));
    }

    public static String getSimOperator() {
        // Returns "" when no telephony service is available.
        TelephonyManager manager = (TelephonyManager) ViewInflater.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            return manager.getSimOperator();
        }

        return "";
    }

    /**
     * The Ct, Cu and Cm prefixes choose the implementation, and the full id is passed on. Unknown
     * ids return null. A null id throws NullPointerException, since switching on a null String
     * does.
     */
    public LoginProvider createApi(String provider) {
        switch (provider) {
            case "CtMobile":
            case "CtUnicom":
            case "CtTelecom":
                return new TianyiLoginManager(provider);
            case "CuMobile":
            case "CuUnicom":
            case "CuTelecom":
                return new CuAccountLogin(provider);
            case "CmTelecom":
            case "CmMobile":
            case "CmUnicom":
                return new CmUnionLogin(provider);
            default:
                return null;
        }
    }

    /**
     * Each constant implements these three resource lookups.
     */
    public abstract int getSpResource();

    public abstract int getPrivacyResource();

    public abstract int getDefaultLogo();
}

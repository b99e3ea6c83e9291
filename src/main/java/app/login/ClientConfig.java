/*
 * Holds the login configuration taken from a server response. parse decrypts the response's
 * "config" field, and parseConfig fills in per-carrier app credentials, passport URLs, per-major
 * provider lists and a set of providers refused for newer phone numbers. resolveProvider turns a
 * carrier name plus the shared index into a provider id, which Operator.createApi understands.
 * Callers walk the fallbacks with hasNextProvider, nextIndex and resetIndex; these share the
 * mutable index and major fields with resolveProvider.
 */
package app.login;

import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import cn.m4399.operate.CodeCheckMatcher;
import cn.m4399.operate.Logger;
import cn.m4399.operate.ResponseParser;

import model.RequestParams;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientConfig implements ResponseParser, Serializable {
    // key, value: minor -> CmMobile
    private static final RequestParams<String, ProviderMap> PROVIDER_MAP = new RequestParams<String, ProviderMap>()
            .with("mobile", new ProviderMap().with("", "CmMobile")
                    .with("unicom", "CuMobile")
                    .with("tianyi", "CtMobile"))
            .with("unicom", new ProviderMap().with("", "CmUnicom")
                    .with("unicom", "CuUnicom")
                    .with("tianyi", "CtUnicom"))
            .with("telecom", new ProviderMap().with("", "CmTelecom")
                    .with("unicom", "CuTelecom")
                    .with("tianyi", "CtTelecom"));

    private static final byte[] IV = {};

    private String cmApi;
    private String cmKey;
    private String cmSecret;
    private String ctKey;
    private String ctSecret;
    private String ctApi;
    private String cuSecret;
    private String cuPublicKey;
    private String cuApi;

    /**
     * Stays null until parseConfig runs, so hasProviders tells a parsed config from an unparsed
     * one. Each key is a major alias and each value an ordered list of provider names.
     */
    private JSONObject providers;
    private int index; // index of providers

    /**
     * The alias most recently resolved. hasNextProvider reads it, so resolveProvider must run
     * first for that check to mean anything.
     */
    @VisibleForTesting
    String major;
    /**
     * Provider ids that resolveProvider refuses for newer phone numbers. parseConfig only adds to
     * it, so repeated parses accumulate entries.
     */
    final Set<String> newerCheckSet = new HashSet<>();

    /**
     * Removes backslashes, Base64-decodes the result, then decrypts it with DES in CBC mode with
     * PKCS5 padding. On any exception it prints the trace and returns "{}". parseConfig then still
     * builds an empty, non-null providers object.
     */
    private static String decrypt(String content) {
        try {
            // The regex matches one literal backslash, so every backslash is stripped before
            // decoding.
            String contentEscaped = content.replaceAll("\\\\", "");
            DESKeySpec desKeySpec = new DESKeySpec("".getBytes("utf-8"));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey key = keyFactory.generateSecret(desKeySpec);

            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            IvParameterSpec ivParam = new IvParameterSpec(IV);
            cipher.init(Cipher.DECRYPT_MODE, key, ivParam);
            return new String(cipher.doFinal(Base64.decode(contentEscaped.getBytes("utf-8"), Base64.NO_WRAP)), "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "{}";
    }

    @Override
    public boolean isSuccess(int type, JSONObject obj) {
        // Success is decided by the matcher, configured to expect 100 under "code" and to require
        // a "result" field.
        return new CodeCheckMatcher().expect(100, "code").require("result").matches(obj);
    }

    /**
     * The mnc argument is used as a carrier name such as "telecom", not a numeric code. For
     * example, "telecom" gives major "tianyi" and looks up providers["tianyi"]. If the entry at
     * index is "unicom", the result is "CuTelecom". The result becomes "" when the list or maps
     * are missing, or when newerPhoneNo is set and the id is in newerCheckSet.
     */
    public String resolveProvider(boolean newerPhoneNo, @NonNull String mnc) {
        if (providers == null) {
            return "";
        }
        String major = Operator.PROVIDER_ALIASES.get(mnc);
        if (major == null || providers == null) {
            return "";
        }
        // major is stored before the remaining checks, so hasNextProvider follows this carrier
        // even when "" is returned.
        this.major = major;
        ProviderMap minorTypes = PROVIDER_MAP.get(mnc);
        JSONArray jArray = providers.optJSONArray(this.major);
        Logger.debugLongFormatted("newPhoneNo: %s, mnc: %s, major: %s, minorTypes: %s, newerCheckConfig: %s",
                newerPhoneNo, mnc, this.major, minorTypes, newerCheckSet);
        if (minorTypes == null || jArray == null || jArray.length() <= 0) {
            return "";
        }

        // opt falls back to its default when the list entry is not a known provider name.
        String provider = minorTypes.opt(jArray.optString(index, ""), "");
        if (newerPhoneNo && newerCheckSet.contains(provider)) {
            return "";
        }

        return provider;
    }

    /**
     * True when an entry exists after index in the current major's list. With a length of 3, index
     * 1 gives 2 > 1, which is true; index 2 gives false.
     */
    public boolean hasNextProvider() {
        if (providers == null) {
            return false;
        }
        JSONArray jArray = providers.optJSONArray(this.major);
        return jArray != null && jArray.length() - 1 > index;
    }

    /**
     * Each credential pair is overwritten only when its section is present. The three URLs are
     * always rebuilt from the current base address.
     */
    void parseConfig(JSONObject config) {
        JSONObject app = config.optJSONObject("app");
        if (app != null) {
            JSONObject ct = app.optJSONObject("tianyi");
            if (ct != null) {
                ctKey = ct.optString("appId");
                ctSecret = ct.optString("secret");
            }
            JSONObject cu = app.optJSONObject("unicom");
            if (cu != null) {
                cuSecret = cu.optString("secret");
                cuPublicKey = cu.optString("key");
            }
            JSONObject cm = app.optJSONObject("");
            if (cm != null) {
                cmKey = cm.optString("appId");
                cmSecret = cm.optString("secret");
            }
        }

        ctApi = ConfigUrls.buildUrl("passport-tianyi.html");
        cuApi = ConfigUrls.buildUrl("passport-unicom.html");
        cmApi = ConfigUrls.buildUrl("passport-cmcc.html");
        // A fresh object is assigned before "provider" is read. Without that key, providers is
        // still non-null and hasProviders returns true.
        providers = new JSONObject();
        JSONObject allProviders = config.optJSONObject("provider");
        if (allProviders != null) {
            try {
                // Keeps each list's recognised names in order and drops the others. An exception
                // stops the remaining keys, but lists already put are kept.
                for (Iterator<String> it = allProviders.keys(); it.hasNext(); ) {
                    String key = it.next();
                    JSONArray jArray = allProviders.optJSONArray(key);
                    if (jArray != null) {
                        JSONArray wantedProviders = new JSONArray();
                        for (int i = 0; i < jArray.length(); i++) {
                            String provider = jArray.getString(i);
                            if (provider.equals("") || provider.equals("tianyi")
                                    || provider.equals("unicom")) {
                                wantedProviders.put(provider);
                            }
                        }
                        providers.put(key, wantedProviders);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Each entry has the form "<provider name>-<alias>". For example, "unicom-tianyi" matches
        // alias key "telecom" and adds PROVIDER_MAP["telecom"]["unicom"], which is "CuTelecom".
        // Entries that do not split into exactly two parts are skipped.
        JSONArray newerCheckArray = config.optJSONArray("newerCheck");
        if (newerCheckArray != null) {
            for (int i = 0; i < newerCheckArray.length(); i++) {
                final String[] mncMajor = newerCheckArray.optString(i).split("-");
                if (mncMajor.length != 2) {
                    continue;
                }
                final String mnc = mncMajor[0];
                final String major = mncMajor[1];
                for (Map.Entry<String, String> entry : Operator.PROVIDER_ALIASES.entrySet()) {
                    if (entry.getValue().equals(major)) {
                        final String minor = entry.getKey();
                        final ProviderMap providerMap = PROVIDER_MAP.get(minor);
                        if (providerMap != null) {
                            final String provider = providerMap.get(mnc);
                            if (provider != null) {
                                newerCheckSet.add(provider);
                            }
                            // Stops at the first alias whose carrier map exists, even when that
                            // map has no entry for the name.
                            break;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void parse(JSONObject res) {
        try {
            String config = res.optString("config");
            config = decrypt(config);
            parseConfig(new JSONObject(config));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Static, so the URL comes from the current base address regardless of any parsed state.
     */
    public static String getUnicomPassportUrl() {
        return ConfigUrls.buildUrl("passport-unicom.html");
    }

    public String getCmApi() {
        return cmApi;
    }

    public String getCmKey() {
        return cmKey;
    }

    public String getCmSecret() {
        return cmSecret;
    }

    public String getCtApi() {
        return ctApi;
    }

    public String getCtKey() {
        return ctKey;
    }

    public String getCtSecret() {
        return ctSecret;
    }

    public String getCuSecret() {
        return cuSecret;
    }

    public String getCuPublicKey() {
        return cuPublicKey;
    }

    public boolean isNewerCheck(String provider) {
        return newerCheckSet.contains(provider);
    }

    /**
     * Not bounds-checked; callers check hasNextProvider before advancing.
     */
    public void nextIndex() {
        index++;
    }

    public void resetIndex() {
        index = 0;
    }

    boolean hasProviders() {
        return providers != null;
    }

    @NonNull
    @Override
    public String toString() {
        return "ClientConfig{" +
                "ctKey='" + ctKey + '\'' +
                ", ctSecret='***'" +
                ", ctApi='" + ctApi + '\'' +
                ", cuKey='***'" +
                ", cuPublicKey='" + cuPublicKey + '\'' +
                ", cuApi='" + cuApi + "" +
                cmKey + '\'' +
                ", cmKey='***'" +
                ", cmApi='" + cmApi + '\'' +
                ", providers=" + providers +
                ", major='" + major + '\'' +
                ", index=" + index +
                '}';
    }

    /**
     * Overrides with so that it returns ProviderMap, which lets the chained calls in PROVIDER_MAP
     * build ProviderMap instances.
     */
    private static final class ProviderMap extends RequestParams<String, String> {
        @Override
        public ProviderMap with(@NonNull String minor, @NonNull String provider) {
            super.with(minor, provider);
            return this;
        }
    }
}

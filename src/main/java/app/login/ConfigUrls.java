/*
 * Builds server URLs from a base address read from preferences and signs request parameters with
 * an MD5 digest of their concatenation.
 */
package app.login;

import cn.m4399.operate.FileDigest;
import cn.m4399.operate.PrefsUtil;
import cn.m4399.operate.Md5Util;

public class ConfigUrls {
    public static String sign(String... params) {
        StringBuilder builder = new StringBuilder();
        for (String param : params) {
            builder.append(param);
        }

        // Parameters are joined in order with no separator before hashing, so sign("ab","c") and
        // sign("a","bc") give the same digest.
        return Md5Util.md5OfString(builder.append("").toString());
    }

    static String getBaseUrl() {
        return PrefsUtil.getString("demo_key_server_env", "");
    }

    static String buildUrl(String pathAndQuery) {
        // For a base address B and "x.html", the result is B + "/onekey/sdk/android/v2.0/x.html".
        return String.format("%s/onekey/sdk/android/v2.0/%s", getBaseUrl(), pathAndQuery);
    }
}

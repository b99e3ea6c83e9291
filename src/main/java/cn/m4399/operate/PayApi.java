/*
 * Signs pay requests and holds the pay API address. signParams joins the key-sorted parameters
 * with the url's last path segment, the current Unix time in seconds and the secret, hashes that,
 * and returns the sorted map with time and sign added; loadPayApi takes the address saved under
 * "pay_api_env".
 */
package cn.m4399.operate;

import android.text.TextUtils;
import android.util.Base64;

import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class PayApi {
    public static String payNotifyUrl = "https://pay.vendor.example/sdk_pay_notify.php";

    /**
     * 将 key 和 base64encode(value) 相连若 value 为空则返回空字符串
     */
    public static String appendBase64(String key, String value) {
        if (TextUtils.isEmpty(value)) {
            return "";
        } else {
            return key + Base64.encodeToString(value.getBytes(), Base64.DEFAULT) + "==";
        }
    }

    public static Map<String, String> signParams(String url, Map<String, String> params, String secret) {
        long time = System.currentTimeMillis() / 1000;
        String timeStr = String.valueOf(time);
        TreeMap<String, String> sortMap = new TreeMap<>(new Comparator<String>() {
            @Override
            public int compare(String obj1, String obj2) {
                return obj1.compareTo(obj2);
            }
        });
        // Key order makes the signed text independent of the caller's map, e.g. {b=2, a=1} gives
        // "a=1&b=2".
        sortMap.putAll(params);
        StringBuilder urlParams = new StringBuilder();
        for (Iterator<Map.Entry<String, String>> i = sortMap.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry<String, String> entry = i.next();
            urlParams.append(entry.getKey());
            urlParams.append("=");
            urlParams.append(entry.getValue());
            if (i.hasNext()) urlParams.append("&");
        }
        // The segment keeps its slash and is lowercased: the notify URL gives
        // "/sdk_pay_notify.php".
        String signStr = url.substring(url.lastIndexOf("/")).toLowerCase() + "&" + timeStr + "&" + secret + "&" + urlParams;
        // Characters 10 to 19 of the hash make a ten-character sign; time and sign are added only
        // after signing.
        String sign = Md5Util.md5OfString(signStr).substring(10, 20);
        sortMap.put("time", timeStr);
        sortMap.put("sign", sign);
        return sortMap;
    }

    public static void loadPayApi() {
        payNotifyUrl = PrefsUtil.getString("pay_api_env", "https://pay.vendor.example/sdk_pay_notify.php");
        Logger.debugLongFormatted("Use pay api: %s", payNotifyUrl);
    }
}

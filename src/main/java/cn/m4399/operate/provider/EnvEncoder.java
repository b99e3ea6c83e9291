package cn.m4399.operate.provider;

import android.text.TextUtils;
import android.util.Base64;

import cn.m4399.operate.AesUtil;
import cn.m4399.operate.CryptoKeys;
import cn.m4399.operate.Prefs;

/**
 * Encodes the device params with AES, using the key and IV kept in the SDK's prefs under the
 * entries {@link CryptoKeys} names. Without them it returns null, and the params go in plain form.
 */
class EnvEncoder {

    String encode(String data) {
        String key = Prefs.getString(CryptoKeys.aesKeyName, "");
        String iv = Prefs.getString(CryptoKeys.aesIvName, "");
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(iv)) {
            return null;
        }
        try {
            return AesUtil.encrypt(Base64.decode(key, Base64.NO_WRAP), data,
                    Base64.decode(iv, Base64.NO_WRAP));
        } catch (RuntimeException e) {
            return null;
        }
    }
}

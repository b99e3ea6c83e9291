package cn.m4399.operate;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;

public class Md5Util {

    /**
     * Get md5 128 string from the special string.
     *
     * @param source The source used to extract md5.
     * @return The extracted md5 128.
     */
    public static String md5OfString(String source) {
        // Null or empty input gives "", the same as an encoding failure. So "" means no digest was
        // made.
        if (TextUtils.isEmpty(source)) return "";

        byte[] bytes;
        try {
            // UTF-8 is fixed, so the same text hashes the same on every device.
            bytes = source.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }

        return md5OfBytes(bytes);
    }

    public static String md5OfBytes(byte[] bytes) {
        // Null bytes give "". Any failure while getting or updating the digest also gives "".
        if (bytes == null) return "";

        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
            md.update(bytes);
        } catch (Exception e) {
            return "";
        }

        // HexUtil renders the 16-byte digest.
        return HexUtil.toHex(md.digest());
    }
}

package cn.m4399.operate;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * MD5 digests of files.
 */
public class FileDigest {

    /**
     * The file's MD5 as 32 lowercase hex digits, or "" when it can't be read.
     */
    public static String md5(File file) {
        if (file == null || !file.isFile()) {
            return "";
        }
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                md.update(buffer, 0, n);
            }
            return HexUtil.toHex(md.digest());
        } catch (Exception e) {
            Logger.error(e);
            return "";
        }
    }

    /**
     * True when the file at path exists and its MD5 equals the expected one (case ignored).
     */
    public static boolean checkMd5(String path, String expected) {
        if (path == null || expected == null || expected.isEmpty()) {
            return false;
        }
        return expected.equalsIgnoreCase(md5(new File(path)));
    }
}

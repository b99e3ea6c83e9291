package cn.m4399.operate;

/**
 * Names of the AES key and IV entries.
 */
public final class CryptoKeys {
    /**
     * The name of the AES key entry.
     */
    public static String aesKeyName = "aes_key";

    /**
     * The name of the AES IV entry.
     */
    public static String aesIvName = "aes_iv";
}

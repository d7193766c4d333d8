package com.fenrotia.adlib.util.crypto;

import com.fenrotia.adlib.util.Constants;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Turns a storage key into the name it is stored under: the lowercase hex MD5 of the key.
 */
public class KeyEncoder {

    /**
     * @param key storage key
     * @return 32 lowercase hex digits
     */
    public static String encode(String key) {
        return md5Hex(key);
    }

    static String md5Hex(String text) {
        try {
            byte[] hash = MessageDigest.getInstance(Constants.getMd5Algorithm())
                    .digest(text.getBytes(StandardCharsets.UTF_8));
            char[] hexDigits = Constants.getHexDigits();
            char[] hex = new char[hash.length * 2];
            for (int i = 0; i < hash.length; i++) {
                hex[i * 2] = hexDigits[(hash[i] >> 4) & 0xf];
                hex[i * 2 + 1] = hexDigits[hash[i] & 0xf];
            }
            return new String(hex);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}

package com.fenrotia.adlib.util.crypto;

import com.fenrotia.adlib.util.Constants;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

/**
 * Triple-DES (ECB, PKCS5 padding) for the values SharedPrefs stores encrypted. The key is made
 * from the seed exactly as Constants stores it.
 */
public class DesedeCipher {

    public static byte[] encrypt(byte[] data) throws Exception {
        return run(Cipher.ENCRYPT_MODE, data);
    }

    public static byte[] decrypt(byte[] data) throws Exception {
        return run(Cipher.DECRYPT_MODE, data);
    }

    private static byte[] run(int mode, byte[] data) throws Exception {
        DESedeKeySpec spec = new DESedeKeySpec(Constants.getEncodedSeed().getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance(Constants.getDesedeAlgorithm() + Constants.getCipherTransformation());
        cipher.init(mode, SecretKeyFactory.getInstance(Constants.getDesedeAlgorithm()).generateSecret(spec));
        return cipher.doFinal(data);
    }
}

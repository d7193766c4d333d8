/*
 * Builds a device identifier by joining the ANDROID_ID setting with Build.SERIAL and hashing the
 * result with MD5 into 32 lower-case hex characters. If MD5 is unavailable, the unhashed joined
 * string is returned instead.
 */
package com.fenrotia.adlib.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DeviceId {

    /**
     * 生成和获取设备唯一号
     * @param context Context
     * @return String
     */
    public static String getDeviceId(Context context) {
        // If ANDROID_ID is null, string concatenation writes the text "null" before the serial, so
        // uniqueId is never null.
        String uniqueId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)
                + Build.SERIAL;
        try {
            uniqueId = md5(uniqueId);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return uniqueId;
    }

    private static String md5(String string) throws NoSuchAlgorithmException {
        // getBytes() with no argument encodes with the platform's default charset.
        byte[] hash = MessageDigest.getInstance("MD5").digest(string.getBytes());
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < hash.length; i++) {
            // The & 0xff mask turns the signed byte into 0 to 255, so the byte -1 becomes "ff"
            // rather than "ffffffff".
            int byt = hash[i] & 0xff;
            String hs = Integer.toHexString(byt);
            // Pads one-digit values: 0x0a gives "a", which becomes "0a", so each byte adds exactly
            // two characters.
            if (hs.length() < 2) {
                hex.append(0);
            }
            hex.append(hs);
        }
        return hex.toString();
    }

}

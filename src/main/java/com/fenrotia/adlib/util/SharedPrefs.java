package com.fenrotia.adlib.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.fenrotia.adlib.util.crypto.DesedeCipher;

/**
 * SharedPreferences 工具透传，主要是加密存储
 */
public class SharedPrefs {

    /**
     * is boolean not encode
     * @param context 上下文
     * @param key  key
     * @param defaultValue  默认值
     * @return boolean
     */
    public static boolean getBoolean2(Context context, String key, boolean defaultValue) {
        // Every method here uses the one private "config" file, so plain and encrypted values
        // share a single key space. Each key should be written through only one kind of method.
        SharedPreferences sp = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        return sp.getBoolean(key, defaultValue);
    }

    /**
     * put boolean not encode
     * @param context 上下文
     * @param key key
     * @param value value
     */
    public static void putBoolean2(Context context, String key, boolean value) {
        SharedPreferences sp = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        // commit() writes to disk synchronously and blocks the calling thread until it finishes;
        // its boolean result is ignored.
        sp.edit().putBoolean(key, value).commit();
    }

    /**
     * 设置 字符串 值
     * @param context 上下文件
     * @param key key
     * @param value value
     */
    public static void putEncryptedString(Context context, String key, String value) {
        try {
            // Stored as Base64 text of the DesedeCipher output; Base64.DEFAULT adds line breaks,
            // which decode accepts. Any failure, including a null value, is swallowed, and nothing
            // is written.
            byte[] encrypt = DesedeCipher.encrypt(value.getBytes("UTF-8"));
            String string = new String(Base64.encode(encrypt, Base64.DEFAULT), "UTF-8");
            SharedPreferences sp = context.getSharedPreferences("config", Context.MODE_PRIVATE);
            sp.edit().putString(key, string).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取加密的字符串值
     * @param context 上下文件
     * @param key key
     * @param defaultValue defaultValue
     * @return String
     */
    public static String getEncryptedString(Context context, String key, String defaultValue) {
        SharedPreferences sp = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        // A missing key yields defaultValue, which is then run through decoding and decryption
        // too. If that throws, the default comes back unchanged, and a null default returns null.
        String string = sp.getString(key, defaultValue);
        try {
            byte[] decrypt = DesedeCipher.decrypt(Base64.decode(string.getBytes("UTF-8"), Base64.DEFAULT));
            string = new String(decrypt, "UTF-8");
        } catch (Exception e) {
            // value could not be decrypted; return it as stored
        }
        return string;
    }

    /**
     * set int not encode
     * @param context Context
     * @param key key
     * @param value  value
     */
    public static void putInt2(Context context, String key, int value) {
        SharedPreferences sp = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        sp.edit().putInt(key, value).commit();
    }

    /**
     * get int
     * @param context Context
     * @param key key
     * @param defaultValue defaultValue
     * @return int
     */
    public static int getInt2(Context context, String key, int defaultValue) {
        SharedPreferences sp = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        return sp.getInt(key, defaultValue);
    }

    /**
     * set long not encode
     * @param context Context
     * @param key  key
     * @param value value
     */
    public static void putLong2(Context context, String key, long value) {
        SharedPreferences sp = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        sp.edit().putLong(key, value).commit();
    }

    /**
     * get long
     * @param context Context
     * @param key key
     * @param defaultValue defaultValue
     * @return long
     */
    public static long getLong2(Context context, String key, long defaultValue) {
        SharedPreferences sp = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        return sp.getLong(key, defaultValue);
    }

}

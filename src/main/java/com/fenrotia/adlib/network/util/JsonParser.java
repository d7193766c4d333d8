package com.fenrotia.adlib.network.util;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * 类描述 JSON 解析，交给 Gson
 */
public class JsonParser {
    private static final Gson GSON = new Gson();

    /**
     * @return 0 for a JSON object, 1 for a JSON array, 2 for anything else (null, blank,
     * invalid or a primitive)
     */
    public static int getJsonType(String json) {
        try {
            JsonElement element = com.google.gson.JsonParser.parseString(json);
            if (element.isJsonObject()) {
                return 0;
            }
            if (element.isJsonArray()) {
                return 1;
            }
        } catch (Exception e) {
            // not JSON
        }
        return 2;
    }

    public static <T> T parseObject(String json, Class<T> clazz) {
        return GSON.fromJson(json, clazz);
    }

    public static <T> List<T> parseArray(String json, Class<T> clazz) {
        return GSON.fromJson(json, TypeToken.getParameterized(List.class, clazz).getType());
    }
}

package com.evrebex.maxhub.screensharesdk.common.utils;

import com.google.gson.Gson;

/**
 * JSON to objects with one shared Gson.
 */
public final class GsonUtil {

    private static final Gson GSON = new Gson();

    private GsonUtil() {
    }

    /**
     * Parses the JSON text into an object of the class.
     *
     * @return the object, or null for null or empty text
     * @throws com.google.gson.JsonSyntaxException when the text is not JSON of that shape
     */
    public static <T> T GsonToBean(String json, Class<T> clazz) {
        return GSON.fromJson(json, clazz);
    }
}

/*
 * Wraps Gson so that JSON parse failures return null instead of throwing.
 */
package com.milelin.comm.utils;

import com.google.gson.Gson;

import java.lang.reflect.Type;

public class JsonUtil {

    /**
     * Null means bad JSON or a mismatched shape, and Gson also returns null for null or empty
     * input, so callers cannot tell these cases apart.
     */
    public static <T> T getBeanFromJson(String json, Class<T> cls) {
        T r;
        try {
            r = new Gson().fromJson(json, cls);
        } catch (Exception e){
            e.printStackTrace();
            r = null;
        }
        return r;
    }

    public static  <T> T getBeanFromJson(String json, Type type) {
        T r;
        try {
            r = new Gson().fromJson(json, type);
        } catch (Exception e) {
            e.printStackTrace();
            r = null;
        }
        return r;
    }

    public static String toJsonString(Object src) {
        return new Gson().toJson(src);
    }
}

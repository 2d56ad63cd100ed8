/*
 * Static wrappers that create a new Gson for each call and swallow its exceptions: fromJson
 * returns null and toJson returns an empty string when Gson throws, so a null result can mean bad
 * input or a JSON null.
 */
package com.norvonix.partner.framework.util;

import com.google.gson.Gson;

import java.io.Serializable;

public class JsonParser {

    public static <T> T fromJson(String json, Class<T> type) {
        T t = null;
        try {
            t = new Gson().fromJson(json, type);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return t;
    }


    public static String toJson(Serializable obj) {
        String json = "";
        try {
            json = new Gson().toJson(obj);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }


}

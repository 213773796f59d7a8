/*
 * Stand-in for com.a.a.a_2 (an obfuscated JSON-to-bean helper, served by no registry; the name
 * stays as the callers spell it): handed on to Gson.
 */
package com.a.a;

import com.google.gson.Gson;

public class a_2 {
    public static <T> T a(String json, Class<T> type) {
        return new Gson().fromJson(json, type);
    }
}

/*
 * Stand-in for com.json.parser.JsonParser (served by no registry): JSON to a bean, handed on to Gson.
 */
package com.json.parser;

import com.google.gson.Gson;

public class JsonParser {
    public static <T> T parseObject(String json, Class<T> type) {
        return new Gson().fromJson(json, type);
    }
}

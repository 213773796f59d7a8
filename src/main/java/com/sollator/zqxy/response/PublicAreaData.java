package com.sollator.zqxy.response;

import com.google.gson.JsonElement;

/**
 * The areainfo reply read as raw JSON: arlist is parsed again by the caller.
 */
public class PublicAreaData {
    public String error_code;
    public JsonElement arlist;
    public String message;
}

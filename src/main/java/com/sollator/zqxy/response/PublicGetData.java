package com.sollator.zqxy.response;

import com.google.gson.JsonElement;

/**
 * A reply whose data is one object, parsed again by the caller with Gson.
 */
public class PublicGetData {
    public String error_code;
    public JsonElement data;
    public String message;
    public String error_message;
}

package com.sollator.zqxy.response;

import com.google.gson.JsonElement;

/**
 * A reply whose data is a list (devices, projects), parsed again by the caller with a TypeToken.
 */
public class PublicArrayData {
    public String error_code;
    public JsonElement data;
    public String message;
}

package com.sollator.zqxy.response;

/**
 * The device ID the server gave the registered device; it may be left out.
 */
public class ReplaceSnDeviceResponse extends BaseEntity {

    private String DevID;

    public String getDevID() {
        return DevID;
    }
}

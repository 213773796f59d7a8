package com.sollator.zqxy.response;

import com.sollator.zqxy.databean.DeviceInfo;

/**
 * applet/getDevBySncode: the device registered under a serial number, or no data.
 */
public class GetDevBySncodeResponse extends BaseEntity {

    private DeviceInfo data;

    public DeviceInfo getData() {
        return data;
    }
}

package com.sollator.zqxy.response;

import com.sollator.zqxy.databean.DeviceTypeInfo;

import java.util.List;

/**
 * getSmallDevId: the device types of a project, labels of the number setting screen.
 */
public class GetSmallDevIdResponse {

    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private List<DeviceTypeInfo> pddList;

        public List<DeviceTypeInfo> getPddList() {
            return pddList;
        }
    }
}

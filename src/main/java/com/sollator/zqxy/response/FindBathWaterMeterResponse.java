/*
 * Meters under data.list, with freeCount and useCount beside the list; both counts read 0 when the
 * JSON omits them.
 */
package com.sollator.zqxy.response;

import com.sollator.zqxy.databean.BathWaterMeterInfo;

import java.util.List;

public class FindBathWaterMeterResponse {

    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private List<BathWaterMeterInfo> list;
        private int freeCount;
        private int useCount;

        public List<BathWaterMeterInfo> getList() {
            return list;
        }

        public int getFreeCount() {
            return freeCount;
        }

        public int getUseCount() {
            return useCount;
        }
    }
}

/*
 * A BathRoomInfo list nested one level down, under data.list; there is no error_code field, so
 * Gson ignores such a key.
 */
package com.sollator.zqxy.response;

import com.sollator.zqxy.databean.BathRoomInfo;

import java.util.List;

public class BathRoomResponse {

    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private List<BathRoomInfo> list;

        public List<BathRoomInfo> getList() {
            return list;
        }
    }
}

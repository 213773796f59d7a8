/*
 * Gson target holding the area list under the key arlist, which is null when absent.
 */
package com.sollator.zqxy.response;

import com.sollator.zqxy.databean.AreaInfo;

import java.util.List;

public class AreaInfoResponse {

    private List<AreaInfo> arlist;

    public List<AreaInfo> getArlist() {
        return arlist;
    }
}

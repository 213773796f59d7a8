package com.sollator.zqxy.response;

import com.sollator.zqxy.databean.BathCodeInfo;

/**
 * queryIsBathUse: data.isbathpasswd is "1" while the water password is on, else "0".
 */
public class QueryIsBathUseResponse extends BaseEntity {

    private BathCodeInfo data;

    public BathCodeInfo getData() {
        return data;
    }
}

package com.sollator.zqxy.response;

import com.sollator.zqxy.databean.BathCodeInfo;

/**
 * findIsBathUseCode: the bath code, whether the water password is on, and status "1" once a code
 * is set.
 */
public class FindBathCodeResponse extends BaseEntity {

    private BathCodeInfo data;

    public BathCodeInfo getData() {
        return data;
    }
}

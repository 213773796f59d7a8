/*
 * Wraps one WashingPerMonneyBean under data, beside the inherited error_code and message fields.
 */
package com.sollator.zqxy.databean;

import com.sollator.zqxy.response.BaseEntity;

/**
 * getOrderByMac.
 */
public class WashingPerMonneyResult extends BaseEntity {

    private WashingPerMonneyBean data;

    public WashingPerMonneyBean getData() {
        return data;
    }
}

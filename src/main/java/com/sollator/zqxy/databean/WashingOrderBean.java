package com.sollator.zqxy.databean;

import com.sollator.zqxy.response.BaseEntity;

/**
 * getDevOrder: the user's running order (devBigtypeId 4 is a bath meter; hhastime the seconds
 * left). isDevbyAreaId answers with this reply too, in error_code alone.
 */
public class WashingOrderBean extends BaseEntity {

    private int devBigtypeId;
    private String devtypeName;
    private int hhastime;

    public int getDevBigtypeId() {
        return devBigtypeId;
    }

    public String getDevtypeName() {
        return devtypeName;
    }

    public int getHhastime() {
        return hhastime;
    }
}

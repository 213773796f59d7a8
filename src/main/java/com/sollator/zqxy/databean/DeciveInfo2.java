package com.sollator.zqxy.databean;

/**
 * A device subtype of stypeQryinfo: its name and DevTypeID.
 */
public class DeciveInfo2 {

    private int devtypeid;
    private String typename2;

    public int getDevtypeid() {
        return devtypeid;
    }

    public String getTypename2() {
        return typename2;
    }
}

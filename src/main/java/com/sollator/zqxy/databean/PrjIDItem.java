package com.sollator.zqxy.databean;

/**
 * One project of an admin's prjlist, read for its ID only.
 */
public class PrjIDItem {

    private int PrjID;

    public int getPrjID() {
        return PrjID;
    }
}

package com.sollator.zqxy.databean;

/**
 * One use mode of xyms: money in thousandths of a yuan and times in seconds, both numeric strings.
 * PrjID is not sent; the mode screens use it as a selection mark ("0" for the chosen mode).
 */
public class DryerModelBean {

    private String descname;
    private int devtypeid;
    private String money;
    private String times;
    private int typeid;
    private String typename;
    private String typevalue;
    private String PrjID;

    public String getDescname() {
        return descname;
    }

    public int getDevtypeid() {
        return devtypeid;
    }

    public String getMoney() {
        return money;
    }

    public String getTimes() {
        return times;
    }

    public int getTypeid() {
        return typeid;
    }

    public String getTypename() {
        return typename;
    }

    public String getTypevalue() {
        return typevalue;
    }

    public String getPrjID() {
        return PrjID;
    }

    public void setPrjID(String prjID) {
        PrjID = prjID;
    }
}

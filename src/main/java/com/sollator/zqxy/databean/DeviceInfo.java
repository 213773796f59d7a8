package com.sollator.zqxy.databean;

import java.io.Serializable;

/**
 * One device as the devices server describes it. Dsbtypeid is its kind (4 bath meter, 5 drinking
 * water, 6 washer, 7 hair dryer, 8 charger, 9 air conditioner, 11 card reader); DevTypeID its
 * subtype. The place is area (QU), building (LD), floor (LC) and room (FJ), each an ID and a name.
 */
public class DeviceInfo implements Serializable {

    private static final long serialVersionUID = 1L;
    public int DevID;
    public String DevName;
    public String DevDescript;
    public String devMac;
    public int PrjID;
    public String PrjName;
    public int DevTypeID;
    public String DevTypeName;
    public int Dsbtypeid;
    public int QUID;
    public String QUName;
    public int LDID;
    public String LDName;
    public int LCID;
    public String LCName;
    public int FJID;
    public String FJName;

    public int getDsbtypeid() {
        return Dsbtypeid;
    }

    public void setDevMac(String devMac) {
        this.devMac = devMac;
    }
}

package com.sollator.zqxy.databean;

/**
 * The mode and price (thousandths of a yuan, a numeric string) of the order running on a device.
 */
public class WashingPerMonneyBean {

    private String typename;
    private String perMoney;

    public String getTypename() {
        return typename;
    }

    public String getPerMoney() {
        return perMoney;
    }
}

/*
 * Carries the chosen use mode between screens with the same fields as DryerModelBean. Callers fill
 * it through setters, and the reader gets the name, description, money, times and type id back.
 */
package com.sollator.zqxy.databean;

import java.io.Serializable;

/**
 * The chosen use mode, handed to the use screen as "model_chose". Money (thousandths of a yuan)
 * and times (seconds) are numeric strings.
 */
public class WashingModelInfo implements Serializable {

    /**
     * Kept fixed so that saved instances still read after compatible field changes; changing it
     * breaks reading instances that were written earlier.
     */
    private static final long serialVersionUID = 1L;
    private String descname;
    private int devtypeid;
    private String money;
    private String times;
    private int typeid;
    private String typename;
    private String typevalue;

    public String getDescname() {
        return descname;
    }

    public void setDescname(String descname) {
        this.descname = descname;
    }

    /**
     * devtypeid and typevalue have setters but no getters, so they travel only in the serialized
     * form.
     */
    public void setDevtypeid(int devtypeid) {
        this.devtypeid = devtypeid;
    }

    public String getMoney() {
        return money;
    }

    public void setMoney(String money) {
        this.money = money;
    }

    public String getTimes() {
        return times;
    }

    public void setTimes(String times) {
        this.times = times;
    }

    public int getTypeid() {
        return typeid;
    }

    public void setTypeid(int typeid) {
        this.typeid = typeid;
    }

    public String getTypename() {
        return typename;
    }

    public void setTypename(String typename) {
        this.typename = typename;
    }

    public void setTypevalue(String typevalue) {
        this.typevalue = typevalue;
    }
}

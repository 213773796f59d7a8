/*
 * Plain data holder for one card package row: a key, an account number, a package id and name, and
 * an IsSelf flag kept as text. CardPackageDao builds it with the five-argument constructor and
 * refills it through the setters. Only getPackageId is package-private.
 */
package com.lanmenix.entity;

public class CardPackage {
    //主键
    private String packageId;
    private String AccNum; //账号
    private String EPID; //卡套餐id
    private String EPName; //卡套餐名称
    /**
     * Stored as free text; the code shown gives it no fixed set of values.
     */
    private String IsSelf;


    public CardPackage(String packageId, String accNum,
                       String EPID, String EPName, String IsSelf) {
        this.packageId = packageId;
        this.AccNum =accNum;
        this.EPID=EPID;
        this.EPName = EPName;
        this.IsSelf = IsSelf;
    }

    public CardPackage() {
    }

    String getPackageId() {
        return packageId;
    }

    public void setPackageId(String packageId) {
        this.packageId = packageId;
    }

    public String getAccNum() {
        return AccNum;
    }

    public void setAccNum(String accNum) {
        this.AccNum = accNum;
    }

    public String getEPID() {
        return EPID;
    }

    public void setEPID(String EPID) {
        this.EPID = EPID;
    }

    public String getEPName() {
        return EPName;
    }

    public void setEPName(String EPName) {
        this.EPName = EPName;
    }

    public String getIsSelf() {
        return IsSelf;
    }

    public void setIsSelf(String IsSelf) {
        this.IsSelf = IsSelf;
    }
}

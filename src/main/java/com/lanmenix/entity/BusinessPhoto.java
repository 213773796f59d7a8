/*
 * Plain data holder for one business photo row (business number, photo, photo version), read and
 * written by BusinessPhotoDao. The getter and setter for the business number and the version
 * setter are package-private, so only code in this package reaches them.
 */
package com.lanmenix.entity;

public class BusinessPhoto {
    private String BusinessNum; //商家编号
    private String Photo;       //商家图片
    private String PhotoVersion;    //图片版本
    public BusinessPhoto(String businessNum, String photo, String photoVersion) {
        this.BusinessNum = businessNum;
        this.Photo = photo;
        this.PhotoVersion = photoVersion;
    }

    public BusinessPhoto() {
    }

    String getBusinessNum() {
        return BusinessNum;
    }

    void setBusinessNum(String businessNum) {
        BusinessNum = businessNum;
    }

    public String getPhoto() {
        return Photo;
    }

    public void setPhoto(String photo) {
        Photo = photo;
    }

    public String getPhotoVersion() {
        return PhotoVersion;
    }

    void setPhotoVersion(String photoVersion) {
        PhotoVersion = photoVersion;
    }
}

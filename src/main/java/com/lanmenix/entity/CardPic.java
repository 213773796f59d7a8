/*
 * Plain data holder for one card picture row with its picture version, read and written by
 * CardPicDao. The key getter and setter and the version setter are package-private.
 */
package com.lanmenix.entity;

public class CardPic {
    //主键
    private String picId;
    private String Pic;
    private String PicVersion;

    public CardPic(String picId, String pic, String picVersion) {
        this.picId = picId;
        this.Pic = pic;
        this.PicVersion = picVersion;
    }

    public CardPic() {
    }

    public String getPic() {
        return Pic;
    }

    public void setPic(String pic) {
        Pic = pic;
    }

    public String getPicVersion() {
        return PicVersion;
    }

    void setPicVersion(String picVersion) {
        PicVersion = picVersion;
    }

    String getPicId() {
        return picId;
    }

    void setPicId(String picId) {
        this.picId = picId;
    }
}

/*
 * Plain data holder for one advertisement picture row (a key, a picture value and a news number),
 * read and written by AdvicePicDao. The key setter and the news-number getter and setter are
 * package-private.
 */
package com.lanmenix.entity;

public class AdvicePic {
    //主键
    private String PicId;
    private String Pic; //广告图片
    private String NewsNum; //对应的信息id

    public AdvicePic(String picId, String pic, String NewsNum) {
        this.PicId = picId;
        this.Pic = pic;
        this.NewsNum = NewsNum;
    }

    public AdvicePic() {
    }

    String getNewsNum() {
        return NewsNum;
    }

    void setNewsNum(String newsNum) {
        NewsNum = newsNum;
    }

    public String getPic() {
        return Pic;
    }

    public void setPic(String pic) {
        Pic = pic;
    }

    public String getPicId() {
        return PicId;
    }

    void setPicId(String picId) {
        PicId = picId;
    }
}

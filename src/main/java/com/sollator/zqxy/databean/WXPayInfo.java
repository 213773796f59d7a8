/*
 * Mutable holder for payment parameters: app id, timestamp, nonce, package, signature, partner id
 * and prepay id. It also carries an int error code, success text and a message. Each value is
 * stored and returned unchanged, with no checks.
 */
package com.sollator.zqxy.databean;

public class WXPayInfo {

    /**
     * The error code is an int here, while PayType keeps its error code as a String.
     */
    private int error_code;
    private String appId;
    /**
     * The timestamp stays as text, so it is never converted to a number.
     */
    private String timeStamp;
    private String nonceStr;
    /**
     * The field is named packages because package is a reserved word in Java and cannot be used as
     * a field name.
     */
    private String packages;
    private String paySign;
    /**
     * partnerid and prepayid are declared in one statement, and both stay null until set.
     */
    private String partnerid, prepayid;
    private String success;
    private String msg;


    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public void setPaySign(String paySign) {
        this.paySign = paySign;
    }

    public void setSuccess(String success) {
        this.success = success;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setError_code(int error_code) {
        this.error_code = error_code;
    }

    public void setPrepayid(String prepayid) {
        this.prepayid = prepayid;
    }

    public void setPartnerid(String partnerid) {
        this.partnerid = partnerid;
    }

    public void setPackages(String packages) {
        this.packages = packages;
    }

    public void setNonceStr(String nonceStr) {
        this.nonceStr = nonceStr;
    }

    public String getMsg() {
        return msg;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public String getPaySign() {
        return paySign;
    }

    public String getSuccess() {
        return success;
    }

    public String getAppId() {
        return appId;
    }

    public int getError_code() {
        return error_code;
    }

    public String getPrepayid() {
        return prepayid;
    }

    public String getPartnerid() {
        return partnerid;
    }

    public String getPackages() {
        return packages;
    }

    public String getNonceStr() {
        return nonceStr;
    }
}

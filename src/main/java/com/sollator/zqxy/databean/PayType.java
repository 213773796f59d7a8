/*
 * Response object carrying a project id, success text, error code, message, a list of recharge
 * methods and a NoSaveMessage text. It only stores and returns values.
 */
package com.sollator.zqxy.databean;

import java.util.List;

public class PayType {

    private int PRJID;
    /**
     * success and error_code are strings, so callers compare text rather than booleans or numbers.
     */
    private String success;
    private String error_code;
    private String message;
    /**
     * The setter keeps the caller's list and the getter returns that same object, so a change made
     * through either side is seen by both.
     */
    private List<String> RechargeWay;
    private String NoSaveMessage;

    public String getNoSaveMessage() {
        return NoSaveMessage;
    }

    public void setNoSaveMessage(String NoSaveMessage) {
        this.NoSaveMessage = NoSaveMessage;
    }

    public void setRechargeWay(List<String> RechargeWay) {
        this.RechargeWay = RechargeWay;
    }

    public void setSuccess(String success) {
        this.success = success;
    }

    public void setError_code(String error_code) {
        this.error_code = error_code;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setPRJID(int PRJID) {
        this.PRJID = PRJID;
    }

    public List<String> getRechargeWay() {
        return RechargeWay;
    }

    public String getSuccess() {
        return success;
    }

    public String getError_code() {
        return error_code;
    }

    public String getMessage() {
        return message;
    }

    public int getPRJID() {
        return PRJID;
    }
}

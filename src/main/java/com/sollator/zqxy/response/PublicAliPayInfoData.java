package com.sollator.zqxy.response;

/**
 * getPayInfor2: success "true" carries the order string for the pay SDK, "false" a message.
 */
public class PublicAliPayInfoData {
    public String success;
    public String orderStr;
    public String msg;
}

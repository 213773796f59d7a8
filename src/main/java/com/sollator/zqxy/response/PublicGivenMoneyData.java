package com.sollator.zqxy.response;

/**
 * getGivenMoney: the bonus in yuan given with a recharge of SaveMoney yuan.
 */
public class PublicGivenMoneyData {
    public String error_code;
    public int GivenMoney;
}

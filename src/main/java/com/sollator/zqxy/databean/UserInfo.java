package com.sollator.zqxy.databean;

/**
 * The logged-in account as the devices server returns it (login2, accountInfo, bingding) and as
 * it is kept under "user_info". GroupID 1 is an admin, 2 a user; PrjID 0 means no project is
 * bound yet; isCard 1 when a campus card is bound. AccMoney (cash) and GivenAccMoney (bonus) are
 * in thousandths of a yuan, the unit Common.getShowMonty shows.
 */
public class UserInfo {
    public int AccID;
    public int PrjID;
    public String PrjName;
    public String TelPhone;
    public String loginCode;
    public int GroupID;
    public int isCard;
    public int AccMoney;
    public int GivenAccMoney;
}

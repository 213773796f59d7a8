package com.lanmenix.fragment;

/**
 * Where the card may pay (GetConsumeAuthority rows: BusinessName, Period, TotalMoney).
 */
public class ConsumeAuthority extends AuthorityList {

    @Override
    String address() {
        return "GetConsumeAuthority";
    }

    @Override
    String[] fields() {
        return new String[]{"BusinessName", "Period", "TotalMoney"};
    }
}

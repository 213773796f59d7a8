package com.lanmenix.fragment;

/**
 * Which doors the card opens (GetDoorAuthority rows: DoorName, Period).
 */
public class DoorAuthority extends AuthorityList {

    @Override
    String address() {
        return "GetDoorAuthority";
    }

    @Override
    String[] fields() {
        return new String[]{"DoorName", "Period"};
    }
}

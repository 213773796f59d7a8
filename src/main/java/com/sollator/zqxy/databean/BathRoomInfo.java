/*
 * A bathroom as an id and a name, exposed through getters only.
 */
package com.sollator.zqxy.databean;

public class BathRoomInfo {

    private int bathroomId;
    private String bathroomName;

    public int getBathroomId() {
        return bathroomId;
    }

    public String getBathroomName() {
        return bathroomName;
    }
}

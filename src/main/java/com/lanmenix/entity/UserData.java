package com.lanmenix.entity;

/**
 * Plain entity for one USER_DATA row; key is its primary key.
 */
public class UserData {
    //主键
    private String key;
    private String value;

    /**
     * Argument order matches UserDataDao.readEntity: key, value.
     */
    public UserData(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public UserData() {
    }

    /**
     * Package-private so UserDataDao in the same package can read the key.
     */
    String getKey() {
        return key;
    }

    void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    void setValue(String value) {
        this.value = value;
    }
}

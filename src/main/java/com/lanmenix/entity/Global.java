/*
 * Key and value pair held as two strings, with a constructor for both. The key getter and both
 * setters are package-private; the value getter is public.
 */
package com.lanmenix.entity;

public class Global {
    private String globalKey;
    private String globalValue;

    public Global(String globalKey, String globalValue) {
        this.globalKey = globalKey;
        this.globalValue = globalValue;
    }

    public Global() {
    }

    void setGlobalKey(String globalKey) {
        this.globalKey = globalKey;
    }

    void setGlobalValue(String globalValue) {
        this.globalValue = globalValue;
    }

    public String getGlobalValue() {
        return globalValue;
    }

    String getGlobalKey() {
        return globalKey;
    }
}

/*
 * Public-field holder for a package id, account and description. It has no methods.
 */
package com.sollator.zqxy.databean;

public class PackageData {
    public int package_id;
    public String package_account;
    public String package_des;


}

/*
 * A project as its numeric ID and name, in public fields.
 */
package com.sollator.zqxy.databean;

public class ProjectInfo {
    public int PrjID;
    public String PrjName;
}

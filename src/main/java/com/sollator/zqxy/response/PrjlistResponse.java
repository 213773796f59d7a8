/*
 * The data array is read straight into an ArrayList of ProjectInfo, beside error_code.
 */
package com.sollator.zqxy.response;

import com.sollator.zqxy.databean.ProjectInfo;

import java.util.ArrayList;

public class PrjlistResponse extends BaseEntity {

    private ArrayList<ProjectInfo> data;

    public ArrayList<ProjectInfo> getData() {
        return data;
    }
}

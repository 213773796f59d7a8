package com.sollator.zqxy.databean;

import com.sollator.zqxy.response.BaseEntity;

import java.util.List;

/**
 * typeQryinfo: the device categories of a project.
 */
public class DeciveTypeResult extends BaseEntity {

    private List<DeciveType> data;

    public List<DeciveType> getData() {
        return data;
    }
}

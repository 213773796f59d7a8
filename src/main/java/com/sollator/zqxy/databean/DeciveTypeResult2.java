package com.sollator.zqxy.databean;

import java.util.List;

/**
 * stypeQryinfo: the subtypes of one category.
 */
public class DeciveTypeResult2 {

    private List<DeciveInfo2> data;

    public List<DeciveInfo2> getData() {
        return data;
    }
}

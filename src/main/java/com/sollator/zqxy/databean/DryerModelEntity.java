/*
 * The list of a dryer's use modes, held beside the fields BaseEntity carries.
 */
package com.sollator.zqxy.databean;

import com.sollator.zqxy.response.BaseEntity;

import java.util.List;

public class DryerModelEntity extends BaseEntity {

    private List<DryerModelBean> data;

    public List<DryerModelBean> getData() {
        return data;
    }
}

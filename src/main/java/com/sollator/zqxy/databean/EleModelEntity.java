/*
 * A charger's use modes as EleModelBean, shaped otherwise like DryerModelEntity.
 */
package com.sollator.zqxy.databean;

import com.sollator.zqxy.response.BaseEntity;

import java.util.List;

public class EleModelEntity extends BaseEntity {

    private List<EleModelBean> data;

    public List<EleModelBean> getData() {
        return data;
    }
}

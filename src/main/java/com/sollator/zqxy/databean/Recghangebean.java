package com.sollator.zqxy.databean;

import com.sollator.zqxy.response.BaseEntity;

import java.util.List;

/**
 * czquery: the recharge packages of a project, each an amount in yuan.
 */
public class Recghangebean extends BaseEntity {

    private List<Package> data;

    public List<Package> getData() {
        return data;
    }

    public static class Package {
        private String czvalue;

        public String getCzvalue() {
            return czvalue;
        }
    }
}

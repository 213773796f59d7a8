/*
 * The data key is a plain JSON array of BillInfoBean entries, with no error_code.
 */
package com.sollator.zqxy.response;

import com.sollator.zqxy.databean.BillInfoBean;

import java.util.List;

public class BillEntity {

    private List<BillInfoBean> data;

    public List<BillInfoBean> getData() {
        return data;
    }
}

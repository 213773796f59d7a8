/*
 * Wrapper holding a list of PrjIDItem and a string error code. The nested DataEntity holds a
 * project name, a power list string and a project id.
 */
package com.sollator.zqxy.databean;

import java.util.List;

public class PrjIDItemEntity {
    private List<PrjIDItem> data;
    private String error_code;
    public void setData(List<PrjIDItem> data) {
        this.data = data;
    }
    public void setError_code(String error_code) {
        this.error_code = error_code;
    }
    public List<PrjIDItem> getData() { 
        return data;
    }
    public String getError_code() { 
        return error_code;
    }

    /**
     * DataEntity is a non-static inner class, so every instance needs an enclosing
     * PrjIDItemEntity, for example outer.new DataEntity(). The data list holds PrjIDItem elements,
     * not DataEntity.
     */
    public class DataEntity {
        private String PrjName;
        /**
         * The power list is held as one unsplit string.
         */
        private String PowerList;
        private int PrjID;
        public void setPrjName(String PrjName) {
            this.PrjName = PrjName;
        }
        public void setPowerList(String PowerList) {
            this.PowerList = PowerList;
        }
        public void setPrjID(int PrjID) {
            this.PrjID = PrjID;
        }
        public String getPrjName() { 
            return PrjName;
        }
        public String getPowerList() { 
            return PowerList;
        }
        public int getPrjID() { 
            return PrjID;
        }
    }
}

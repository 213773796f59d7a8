package com.sollator.zqxy.databean;

import java.util.List;

/**
 * yetc: the air-conditioner cards an account holds, each for a device type and a room, valid
 * until ktyxq.
 */
public class CardPackageResult {

    private List<CardPackage> data;

    public List<CardPackage> getData() {
        return data;
    }

    public static class CardPackage {
        private int depositxtype;
        private int areaID;
        private String ktyxq;

        public int getDepositxtype() {
            return depositxtype;
        }

        public int getAreaID() {
            return areaID;
        }

        public String getKtyxq() {
            return ktyxq;
        }
    }
}

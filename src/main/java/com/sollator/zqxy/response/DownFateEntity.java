package com.sollator.zqxy.response;

/**
 * The rate reply of downRate_dryer and airConditionerDownRate (after ResponseDecryptor): the frame
 * for the device (downData), the consumption time stamp and the money per use. error_code -1 (air
 * conditioner cards missing) to 7 (login expired).
 */
public class DownFateEntity extends BaseEntity {

    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private String downData;
        private String ConsumeDT;
        private int PerMoney;

        public String getDownData() {
            return downData;
        }

        public String getConsumeDT() {
            return ConsumeDT;
        }

        public int getPerMoney() {
            return PerMoney;
        }
    }
}

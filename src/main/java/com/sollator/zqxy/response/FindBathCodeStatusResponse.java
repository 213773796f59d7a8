/*
 * Gson target for the bath status reply. Both this class and its nested Data are Serializable, so
 * the whole reply can be written into an Intent extra.
 */
package com.sollator.zqxy.response;

import java.io.Serializable;

/**
 * findBathStatus: the user's current bath session or booking. UpStatusID "0" in use, "1" booked.
 * Passed on to BathOrderInfoActivity as the extra "BATH_CODE_STATUS".
 */
public class FindBathCodeStatusResponse extends BaseEntity {

    private static final long serialVersionUID = 1L;
    private Data data;

    public Data getData() {
        return data;
    }

    /**
     * Data must itself be Serializable: writing the outer reply walks the non-transient field data
     * and would throw NotSerializableException otherwise.
     */
    public static class Data implements Serializable {
        private static final long serialVersionUID = 1L;
        private String bathCode;
        private String orderMsg;
        /**
         * Gson maps by field name, so the capitalised keys UpStatusID and ConSumeDT must match the
         * JSON exactly.
         */
        private String UpStatusID;
        private String ConSumeDT;
        private String watername;
        private String bookId;

        public String getBathCode() {
            return bathCode;
        }

        public String getOrderMsg() {
            return orderMsg;
        }

        public String getUpStatusID() {
            return UpStatusID;
        }

        public String getConSumeDT() {
            return ConSumeDT;
        }

        public String getWatername() {
            return watername;
        }

        public String getBookId() {
            return bookId;
        }
    }
}

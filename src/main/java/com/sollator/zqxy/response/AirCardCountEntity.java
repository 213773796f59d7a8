package com.sollator.zqxy.response;

/**
 * findNeedCards: how many people share the room and how many of them still lack an air-conditioner
 * card, with the validity of the cards bought.
 */
public class AirCardCountEntity {

    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private int roomPersons;
        private int needCards;
        private String saveDT;
        private String endDT;

        public int getRoomPersons() {
            return roomPersons;
        }

        public int getNeedCards() {
            return needCards;
        }

        public String getSaveDT() {
            return saveDT;
        }

        public String getEndDT() {
            return endDT;
        }
    }
}

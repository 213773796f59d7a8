package com.sollator.zqxy.response;

/**
 * cardAccount/project/cardInfo: isSelfChangeCard 1 lets users unbind and change their card.
 */
public class CardInfoResponse extends BaseEntity {

    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private int isSelfChangeCard;

        public int getIsSelfChangeCard() {
            return isSelfChangeCard;
        }
    }
}

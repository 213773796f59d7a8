/*
 * Caches a card image and its version under the account number joined with the card id. Readers
 * return null for the image and -1 for the version when nothing is stored.
 */
package com.lanmenix.dao;

import com.lanmenix.entity.CardPic;

class CardPicDAO {
    static void saveCardPic(String accNum, String cardId, String pic, String picVersion) {
        CardPic cardPic = new CardPic(accNum + cardId, pic, picVersion);
        SessionHolder.getCardPicDao().insertOrReplace(cardPic);
    }

    static String getCardPic(String accNum, String cardId) {
        CardPic cardPic = SessionHolder.getCardPicDao().load(accNum + cardId);
        if(cardPic == null) return null;
        return cardPic.getPic();
    }

    static int getCardPicVersion(String accNum, String cardId) {
        CardPic cardPicture = SessionHolder.getCardPicDao().load(accNum + cardId);
        if(cardPicture == null) return -1;
        return Integer.parseInt(cardPicture.getPicVersion());
    }
}

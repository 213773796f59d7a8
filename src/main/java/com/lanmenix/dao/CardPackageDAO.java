/*
 * Keeps each account's list of cards in the local database. Saving replaces the account's whole
 * set. Reading returns maps with the same keys the saver reads ("EPID", "EPName", "IsSelf"),
 * either all cards for an account or a single card looked up by the combined key.
 */
package com.lanmenix.dao;

import com.lanmenix.entity.CardPackage;
import com.lanmenix.entity.CardPackageDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class CardPackageDAO {
    static void saveCardPackage(String accNum, ArrayList<HashMap<String, String>> cards) {
        CardPackageDao dao = SessionHolder.getCardPackageDao();
        // Existing rows for the account are deleted first, so cards absent from the new list
        // disappear. An empty list therefore clears the account's cards.
        dao.deleteInTx(dao.queryBuilder()
                .where(CardPackageDao.Properties.AccNum.eq(accNum)).list());
        if (cards.size() == 0) {
            return;
        }
        ArrayList<CardPackage> packageList = new ArrayList<>();
        for (HashMap<String, String> card : cards) {
            CardPackage cardPackage = new CardPackage();
            String epid = card.get("EPID");
            // The primary key is the account number and the EPID joined as text, for example
            // "1001" + "7" = "10017"; getCard rebuilds the same key.
            cardPackage.setPackageId(accNum + epid);
            cardPackage.setAccNum(accNum);
            cardPackage.setEPID(epid);
            cardPackage.setEPName(card.get("EPName"));
            cardPackage.setIsSelf(card.get("IsSelf"));
            packageList.add(cardPackage);
        }
        // Entries with the same EPID map to the same key, so the later one replaces the earlier
        // and only one row remains.
        SessionHolder.getCardPackageDao().insertOrReplaceInTx(packageList);
    }

    static ArrayList<HashMap<String, String>> getCardPackage(String accNum) {
        List<CardPackage> cardList = SessionHolder.getCardPackageDao().queryBuilder()
                .where(CardPackageDao.Properties.AccNum.eq(accNum)).list();
        ArrayList<HashMap<String, String>> arrayList = new ArrayList<>();
        for (CardPackage cardPackage:cardList) {
            HashMap<String, String> retMap = new HashMap<>();
            retMap.put("EPID", cardPackage.getEPID());
            retMap.put("EPName", cardPackage.getEPName());
            retMap.put("IsSelf", cardPackage.getIsSelf());
            arrayList.add(retMap);
        }
        return arrayList;
    }

    /**
     * Returns null when the combined key has no row.
     */
    static HashMap<String, String> getCard(String accNum, String epid) {
        String packageId = accNum + epid;
        CardPackage cardPackage = SessionHolder.getCardPackageDao().load(packageId);
        if(cardPackage == null) return null;
        HashMap<String, String> retMap = new HashMap<>();
        retMap.put("EPID", cardPackage.getEPID());
        retMap.put("EPName", cardPackage.getEPName());
        retMap.put("IsSelf", cardPackage.getIsSelf());
        return retMap;
    }
}

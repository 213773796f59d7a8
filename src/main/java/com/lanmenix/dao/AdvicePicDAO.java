/*
 * Stores image entries keyed by picture id and lists every picture that belongs to one news
 * number. Listing converts each row into a map with the "Pic" and "PicId" keys.
 */
package com.lanmenix.dao;

import com.lanmenix.entity.AdvicePic;
import com.lanmenix.entity.AdvicePicDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class AdvicePicDAO {
    static void saveAdvicePic(String newNum, String pic, String picID) {
        AdvicePic advicePic = new AdvicePic(newNum, pic, picID);
        // insertOrReplace overwrites a row that has the same key instead of adding a duplicate.
        SessionHolder.getAdvicePicDao().insertOrReplace(advicePic);
    }

    static ArrayList<HashMap<String, String>> getAdvicePics(String newNum) {
        List<AdvicePic> picList = SessionHolder.getAdvicePicDao().queryBuilder()
                .where(AdvicePicDao.Properties.NewsNum.eq(newNum)).list();
        ArrayList<HashMap<String, String>> dataList = new ArrayList<>();
        // When no row matches, the loop does not run and an empty list is returned, never null.
        for (AdvicePic picture : picList) {
            HashMap<String, String> map = new HashMap<>();
            map.put("Pic", picture.getPic());
            map.put("PicId", picture.getPicId());
            dataList.add(map);
        }
        return dataList;
    }
}

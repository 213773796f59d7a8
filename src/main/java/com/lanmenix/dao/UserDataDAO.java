/*
 * Stores per-account text values in one table, using the account number and key joined as the row
 * key.
 */
package com.lanmenix.dao;

import com.lanmenix.entity.UserData;

class UserDataDAO {
    static void saveUserData(String accNum, String key, String value) {
        // The same joining happens in getUserData, for example "1001" + "Password" =
        // "1001Password".
        UserData userData = new UserData(accNum + key, value);
        SessionHolder.getUserDataDao().insertOrReplace(userData);
    }

    static String getUserData(String accNum, String key) {
        UserData userData = SessionHolder.getUserDataDao().load(accNum + key);
        if(userData == null) return null;
        return userData.getValue();
    }
}

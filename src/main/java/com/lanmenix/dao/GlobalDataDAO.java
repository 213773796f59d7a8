/*
 * Reads and writes single text values in the global table by key, returning null for a key that
 * was never saved.
 */
package com.lanmenix.dao;

import com.lanmenix.entity.Global;

class GlobalDataDAO {
    static void saveGlobalData(String key, String value) {
        Global global = new Global(key, value);
        SessionHolder.getGlobalDao().insertOrReplace(global);
    }

    static String getGlobalData(String key) {
        Global global = SessionHolder.getGlobalDao().load(key);
        if(global == null) return null;
        return global.getGlobalValue();
    }
}

/*
 * Caches one result string per request name; saving again replaces it, and an unknown name reads
 * as null.
 */
package com.lanmenix.dao;

import com.lanmenix.entity.ReqResult;

class RequestResultDAO {
    static void saveRequestResult(String requestName, String requestResult) {
        ReqResult reqResult = new ReqResult(requestName, requestResult);
        SessionHolder.getReqResultDao().insertOrReplace(reqResult);
    }

    static String getRequestResult(String requestName) {
        ReqResult reqResult = SessionHolder.getReqResultDao().load(requestName);
        if(reqResult == null) return null;
        return reqResult.getResult();
    }
}

/*
 * Stand-in for the meter library's OnWaterAdminListener (com.example.jooronjar, served by no
 * registry): what AnalyAdminTools reports for the registration replies. posType is the meter's
 * model code (23, 28, 48), PosID its kind (2 washer, 5 air conditioner, other values the rest).
 */
package com.example.jooronjar.utils;

public interface OnWaterAdminListener {
    void chaxueshebeiOnback(boolean success, int posType, int PosID);

    void qingchushebeiOnback(boolean success, int PosID, int posType);

    void xiafaxiangmuOnback(boolean success, int PosID, int posType);

    void settingDeciveType(boolean success);
}

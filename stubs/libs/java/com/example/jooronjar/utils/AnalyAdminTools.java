/*
 * Stand-in for the meter library's AnalyAdminTools (com.example.jooronjar, served by no
 * registry): reads the replies of the registration commands (format in CMDUtils) and calls the
 * OnWaterAdminListener. QUERY reply: model code and kind are its bytes 32 and 33 (see AnalyTools);
 * CLEAR and PROJECT replies (2 bytes): kind u8, model code u8; DEVICE_TYPE reply: none.
 * A reply with status 0 is reported as failed; malformed frames are dropped.
 */
package com.example.jooronjar.utils;

import android.util.Log;

public class AnalyAdminTools {
    private static OnWaterAdminListener listener;

    public static void setWaterAdminListener(OnWaterAdminListener l) {
        listener = l;
    }

    public static void analyWaterDatas(byte[] frame) {
        byte[] p = CMDUtils.payloadOf(frame);
        OnWaterAdminListener l = listener;
        if (p == null || l == null) {
            Log.w("AnalyAdminTools", "dropped " + DigitalTrans.bytesToHexString(frame));
            return;
        }
        boolean ok = frame[3] == 1;
        switch (frame[2] & 0xFF) {
            case CMDUtils.QUERY | CMDUtils.REPLY: {
                byte[] q = AnalyTools.padded(p, 34).array();
                l.chaxueshebeiOnback(ok && p.length >= 34, q[32] & 0xFF, q[33] & 0xFF);
                break;
            }
            case CMDUtils.CLEAR | CMDUtils.REPLY: {
                byte[] q = AnalyTools.padded(p, 2).array();
                l.qingchushebeiOnback(ok, q[0] & 0xFF, q[1] & 0xFF);
                break;
            }
            case CMDUtils.PROJECT | CMDUtils.REPLY: {
                byte[] q = AnalyTools.padded(p, 2).array();
                l.xiafaxiangmuOnback(ok, q[0] & 0xFF, q[1] & 0xFF);
                break;
            }
            case CMDUtils.DEVICE_TYPE | CMDUtils.REPLY:
                l.settingDeciveType(ok);
                break;
            default:
                Log.w("AnalyAdminTools", "not for this listener: " + DigitalTrans.bytesToHexString(frame));
        }
    }
}

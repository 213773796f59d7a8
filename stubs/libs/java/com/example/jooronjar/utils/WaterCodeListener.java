/*
 * Stand-in for the meter library's WaterCodeListener (com.example.jooronjar, served by no
 * registry): what AnalyTools reports for each meter reply. The first argument is the reply's
 * status (true: the meter did it).
 */
package com.example.jooronjar.utils;

public interface WaterCodeListener {
    /** Query reply: use state (0 free, 1 in use, 2 busy, 3 record waiting), the device's numbers
     *  and session bytes, sub state and device state, device count, seconds left, protocol. */
    void chaxueNewshebeiOnback(boolean isOnLine, int use_state, int DevID, int prjId, int AccID,
                               byte[] sessionKey, byte[] randomNumber, int subUseState, int deviceState,
                               int devMun, int remain_time, String protocol);

    /** Usage record: time yyMMddHHmmss, money (1/1000 yuan), mode, account, MAC, project, money as text. */
    void caijishujuOnback(boolean isOnLine, String timeText, int perMoney, int modelID, int AccID,
                          String devMac, int PrjID, String perMoneyStr, String protocol, String dqGate,
                          String cookie);

    void xiafafeilvOnback(boolean isSuccess);

    void jieshufeilvOnback(boolean isSuccess, int perMoney);

    void fanhuicunchuOnback(boolean isOnLine);

    void stopDeal(boolean isSuccess);

    void startDeal(boolean isOnLine);
}

/*
 * Callback contract for channel choice: a third-party channel by ID and name, a bank-card flag, or
 * a cancel.
 */
package com.lanmenix.interfaces;

public interface OnChannelSelectedListener {
    int TYPE_NONE = 0;
    int TYPE_BANK = 1;
    int TYPE_THIRD = 2;

    void onThirdChannelSelected(String channelID, String channelName);

    void onBankCardCheckChange(int flag);

    void onChannelCancel();
}

/*
 * Builds encrypted command frames for a Bluetooth water-valve terminal and turns its replies into
 * JSON results for the page shown in the WebView. openValve and getStatus copy the page's
 * parameters into fields and then call sendCommand with a command code. createCommandData is then
 * called with the same code and picks a frame builder that reads those fields, so the fields must
 * be set before the command is sent. onResult first checks for the terminal-closed marker in the
 * reply and otherwise dispatches on the command code. Every result goes to returnDataToH5 with
 * status "1" for success or "2" for failure, plus the name of a page event.
 */
package com.lanmenix.bluetooth;

import android.webkit.WebView;

import com.lanmenix.scp50.R;
import com.lanmenix.util.Utility;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class YTConnector extends BleConnector {
    /**
     * Command codes passed to sendCommand; the same values come back into createCommandData and
     * onResult, where they choose the frame builder and the reply handler.
     */
    private static final int CODE_OPEN_VALVE = 1002;
    private static final int CODE_TERMINAL_CLOSED = 1004;
    private static final int CODE_WALLET_AND_STATUS = 1001;
    /**
     * Request parameters taken from the page's map. They persist between calls, so each openValve
     * or getStatus overwrites what the previous request left, and the frame builders read whatever
     * is current.
     */
    private String accNum;
    private String cardCode;
    private String clsNum;
    private String moneyStr;
    private String time;
    private String type;
    private String walletNum;

    public YTConnector(WebView webView) {
        super(webView);
    }

    @Override
    byte[] createCommandData(int commandCode, byte[] pin) {
        // Any code other than the three constants returns null instead of a frame.
        switch (commandCode) {
            case CODE_WALLET_AND_STATUS:
                return getStatusData(pin, this.accNum);
            case CODE_OPEN_VALVE:
                return openValveData(pin, this.cardCode, this.accNum, this.walletNum, this.moneyStr, this.clsNum, this.type, this.time);
            case CODE_TERMINAL_CLOSED:
                return returnData(pin);
            default:
                return null;
        }
    }

    @Override
    void onResult(int commandCode, boolean isSuccess, byte[] result, String errMsg) {
        if (isSuccess) {
            // The mask turns the signed byte into the range 0..255, so 0xF2 compares as 242 rather
            // than -14.
            int firstByte = result[0] & 255;
            // 242 is the same first byte that returnData writes into its frame. Any successful
            // reply starting with it is handled as a terminal close, whichever command was sent.
            if (firstByte == 242) {
                terminalClosed(result);
            } else if (commandCode == CODE_WALLET_AND_STATUS) {
                getStatusSuccess(result);
            } else if (commandCode == CODE_OPEN_VALVE) {
                openSuccess(result);
            }
        } else if (commandCode == CODE_WALLET_AND_STATUS) {
            // On failure, the event name tells the page which request failed. For a valve command,
            // type "1" selects the open-failure text and any other type selects the close-failure
            // text.
            returnDataToH5("2", "", Utility.getResString(R.string.check_status_failed) + ": " + errMsg, "sendDeviceStatus");
        } else if (this.type.equals("1")) {
            returnDataToH5("2", "", Utility.getResString(R.string.open_valve_failed) + ": " + errMsg, "sendWaterResult");
        } else {
            returnDataToH5("2", "", Utility.getResString(R.string.close_valve_failed) + ": " + errMsg, "sendWaterResult");
        }
    }

    private void openSuccess(byte[] data) {
        // Byte 1 of an open or close reply carries the valve status.
        int valveStatus = data[1] & 255;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("Status", valveStatus);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Type "1" is an open request and reports only the status. Any other type is treated as a
        // close, and the refund amount is read by passing offset 2 and length 3 to byteToNum.
        if (this.type.equals("1")) {
            returnDataToH5("1", jsonObject, Utility.getResString(R.string.open_valve_success), "sendWaterResult");
        } else {
            returnClosedData(byteToNum(data, 2, 3), valveStatus);
        }
    }

    private void returnClosedData(long money, int status) {
        // The amount arrives in hundredths and is sent as a decimal string; for example, 1250
        // becomes "12.5".
        float closeMoney = ((float) money) / 100.0f;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("Money", "" + closeMoney);
            jsonObject.put("Status", status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        returnDataToH5("1", jsonObject, Utility.getResString(R.string.close_valve_success), "sendWaterResult");
    }

    private void getStatusSuccess(byte[] data) {
        // In a status reply, the wallet number is byte 2 and the device status is byte 5.
        int walletNumber = data[2] & 255;
        int status = data[5] & 255;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("Status", status);
            jsonObject.put("WalletNum", walletNumber);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        returnDataToH5("1", jsonObject, Utility.getResString(R.string.check_status_success), "sendDeviceStatus");
    }

    private void terminalClosed(byte[] data) {
        // An unsolicited close uses a different layout from a close reply: status at byte 10, and
        // the amount read from offset 7 with length 3. It is reported through its own
        // "sendValveClose" event.
        int status = data[10] & 255;
        long number = byteToNum(data, 7, 3);
        JSONObject jsonObject = new JSONObject();
        float closedMoney = ((float) number) / 100.0f;
        try {
            jsonObject.put("Money", "" + closedMoney);
            jsonObject.put("Status", status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        returnDataToH5("1", jsonObject, Utility.getResString(R.string.valve_closed), "sendValveClose");
    }

    @Override
    public void openValve(HashMap<String, String> paramsMap) {
        // A key missing from the map leaves its field null. Long.parseLong or Integer.parseInt on
        // that null throws a NumberFormatException when the frame is built.
        this.cardCode = paramsMap.get("CardCode");
        this.accNum = paramsMap.get("AccNum");
        this.walletNum = paramsMap.get("WalletNum");
        this.moneyStr = paramsMap.get("Money");
        this.clsNum = paramsMap.get("IDNo");
        this.type = paramsMap.get("Type");
        this.time = paramsMap.get("CloseTime");
        sendCommand(CODE_OPEN_VALVE);
    }

    @Override
    public void getStatus(HashMap<String, String> paramsMap) {
        this.accNum = paramsMap.get("AccNum");
        sendCommand(CODE_WALLET_AND_STATUS);
    }

    @Override
    public void getDealRec(HashMap<String, String> paramsMap) {
    }

    /**
     * Plain frame: byte 0 is 240, bytes 1-4 hold the account number, and the rest stays zero.
     * encryptData gets this 16-byte frame and a 17-byte output buffer whose first byte is preset
     * to 9.
     */
    private byte[] getStatusData(byte[] pin, String accNum) {
        byte[] data = new byte[16];
        data[0] = (byte) 240;
        byte[] temp = intToByte(Long.parseLong(accNum), 4);
        System.arraycopy(temp, 0, data, 1, temp.length);
        byte[] encryptBuf = new byte[17];
        encryptBuf[0] = (byte) 9;
        encryptData(data, encryptBuf, pin);
        return encryptBuf;
    }

    /**
     * Plain frame layout, traced through the index arithmetic: 0 = 241, 1-3 card code, 4-7
     * account, 8 wallet, 9-11 money, 12 cls, 13 type, 14 time, 15 left zero.
     */
    private byte[] openValveData(byte[] pin, String cardCode, String cardAccNo, String walletNum, String reference, String cls, String type, String time) {
        byte[] data = new byte[16];
        data[0] = (byte) 241;
        byte[] temp = intToByte(Long.parseLong(cardCode), 3);
        System.arraycopy(temp, 0, data, 1, temp.length);
        int index = temp.length + 1;
        temp = intToByte(Long.parseLong(cardAccNo), 4);
        System.arraycopy(temp, 0, data, index, temp.length);
        index += temp.length;
        // Money must be a whole number because it goes through parseInt, so "5" becomes 500 in
        // hundredths and "5.5" throws. The three-byte field limits the value after scaling.
        temp = intToByte((long) (Integer.parseInt(reference) * 100), 3);
        int index2 = index + 1;
        // The wallet byte goes at index 8, before the three money bytes start at index2 = 9. After
        // that, index moves to 13 and cls is written at 12, just behind it.
        data[index] = (byte) Integer.parseInt(walletNum);
        System.arraycopy(temp, 0, data, index2, temp.length);
        index = index2 + temp.length + 1;
        data[index2 + temp.length] = (byte) Integer.parseInt(cls);
        data[index] = (byte) Integer.parseInt(type);
        data[index + 1] = (byte) Integer.parseInt(time);
        byte[] encryptBuf = new byte[17];
        encryptBuf[0] = (byte) 9;
        encryptData(data, encryptBuf, pin);
        return encryptBuf;
    }

    /**
     * Frame with only the 242 marker in byte 0 and every other byte zero, encrypted the same way
     * as the other commands.
     */
    private byte[] returnData(byte[] pin) {
        byte[] data = new byte[16];
        data[0] = (byte) 242;
        byte[] encryptBuf = new byte[17];
        encryptBuf[0] = (byte) 9;
        encryptData(data, encryptBuf, pin);
        return encryptBuf;
    }
}

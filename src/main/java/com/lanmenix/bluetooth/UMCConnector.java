/*
 * Builds the three encrypted commands for a valve device and turns its decrypted replies into JSON
 * for a web page. openValve, getStatus and getDealRec copy string parameters from the page's map
 * into fields and call sendCommand with 1002, 1001 or 1004. createCommandData later gets that code
 * and the session random and builds a 17-byte frame from those fields. onResult maps each
 * decrypted reply to a page function name and passes it, with a result id and JSON, to
 * returnDataToH5; a record upload spans four replies merged into one buffer.
 */
package com.lanmenix.bluetooth;

import android.util.Base64;
import android.webkit.WebView;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UMCConnector extends BleConnector {

    private static final int CODE_STATUS = 1001;
    private static final int CODE_OPEN = 1002;
    private static final int CODE_REC = 1004;

    private String cardCode;

    private String accNum;

    private String walletNum;

    private String clsNum;

    private String type;

    private String usedWater;

    /**
     * Record replies merged so far; four make up a complete record.
     */
    private int recCount = 0;

    /**
     * 49 bytes: three full 13-byte parts plus 10 bytes of the fourth.
     */
    private byte[] recData = new byte[49];

    public UMCConnector(WebView webView) {
        super(webView);
    }

    private byte[] getDeviceStatusCommand(byte[] random) {
        // Frame layout shared by all three commands: byte 0 is 0x09, and the 16-byte command goes
        // to encryptData together with the frame and the random.
        byte[] bytes = new byte[17];
        bytes[0] = 0x09;
        byte[] command = new byte[16];
        command[0] = (byte) 0xe3;

        // The account number fills command bytes 1 to 4 and the rest stays zero; Long.parseLong
        // throws on a missing or non-numeric AccNum.
        byte[] accNumber = intToByte(Long.parseLong(accNum), 4);
        System.arraycopy(accNumber, 0, command, 1, accNumber.length);

        encryptData(command, bytes, random);

        return bytes;
    }

    private byte[] uploadDeviceRec(byte[] random) {
        byte[] bytes = new byte[17];
        bytes[0] = 0x09;
        byte[] command = new byte[16];
        command[0] = (byte) 0xe2;
        // Only the command byte is set; byte 15 holds a CRC8 over bytes 0 to 14.
        command[15] = (byte) BleEncrypt.crc8(command, command.length - 1);
        encryptData(command, bytes, random);
        return bytes;
    }

    private byte[] openValveCommand(byte[] random) {
        byte[] bytes = new byte[17];
        bytes[0] = 0x09;
        byte[] command = new byte[16];
        command[0] = (byte) 0xe1;

        // Layout by index: card in bytes 1-3, account 4-7, wallet 8, IDNo 9, type 10, sumCountDb
        // 11-13; bytes 14 and 15 stay zero.
        int index = 1;
        byte[] card = intToByte(Long.parseLong(cardCode), 3);
        System.arraycopy(card, 0, command, index, card.length);
        index += card.length;

        byte[] num = intToByte(Long.parseLong(accNum), 4);
        System.arraycopy(num, 0, command, index, num.length);
        index += num.length;

        // Each cast keeps the low 8 bits, so 300 is sent as 44.
        command[index++] = (byte) Integer.parseInt(walletNum);
        command[index++] = (byte) Integer.parseInt(clsNum);
        command[index++] = (byte) Integer.parseInt(type);
        byte[] time = intToByte(Integer.parseInt(usedWater), 3);
        System.arraycopy(time, 0, command, index, time.length);

        encryptData(command, bytes, random);

        return bytes;
    }


    @Override
    byte[] createCommandData(int reqCode, byte[] random) {
        switch (reqCode) {
            case CODE_STATUS:
                return getDeviceStatusCommand(random);
            case CODE_OPEN:
                return openValveCommand(random);
            case CODE_REC:
                return uploadDeviceRec(random);
        }
        // Any other code gives null.
        return null;
    }

    @Override
    void onResult(int reqCode, boolean isSuccess, byte[] data, String msg) {
        String function = null;
        String resultId = "1";
        JSONObject jsonObject = null;
        try {
            // A 0xe4 reply is sent to sendValveClose with result 1 whatever reqCode or isSuccess
            // say; function stays null, so no second report follows.
            if ((data[0] & 0xff) == 0xe4) {
                jsonObject = parseClosedData(data);
                returnDataToH5(resultId, jsonObject, "关阀成功", "sendValveClose");
            } else {
                // function is set before parsing, so a failed parse still reports to the page
                switch (reqCode) {
                    case CODE_STATUS:
                        function = "sendDeviceStatus";
                        if (isSuccess) {
                            jsonObject = parseStatus(data);
                        }
                        break;
                    case CODE_OPEN:
                        function = "sendWaterResult";
                        if (isSuccess) {
                            jsonObject = parseOpenData(data);
                        }
                        break;
                    case CODE_REC: {
                        if (isSuccess) {
                            mergeRecPackage(data);
                            // Parts before the fourth set no function, so the page hears nothing
                            // until all four have arrived.
                            if (recCount == 4) {
                                jsonObject = getRecData();
                                recCount = 0;
                                function = "TranscationFlowCallback";
                            }
                        } else {
                            function = "TranscationFlowCallback";
                        }
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (function != null) {
            if (!isSuccess) {
                resultId = "2";
            }
            returnDataToH5(resultId, jsonObject, msg, function);
        }
    }

    private JSONObject getRecData() throws JSONException {
        JSONObject res = new JSONObject();
        // Flag 0 is Base64.DEFAULT.
        String base64 = Base64.encodeToString(recData , 0);
        res.put("transcationFlowStr", base64);
        return res;
    }

    private JSONObject parseStatus(byte[] data) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        // Values are sent as decimal strings of unsigned bytes.
        jsonObject.put("Status", "" + (data[1] & 0xff));
        jsonObject.put("IsHistory", "" + (data[2] & 0xff));
        return jsonObject;
    }

    private void mergeRecPackage(byte[] data) {
        recCount++;
        int num = (data[1] & 0xff);
        // data[1] is a 1-based part number: part 4 starts at offset 39, where only 10 bytes fit,
        // so bytes 2 to 11 of that reply are copied.
        int index = (num - 1) * 13;
        int length = Math.min(13, recData.length - index);
        System.arraycopy(data, 2, recData, index, length);
    }

    private JSONObject parseOpenData(byte[] data) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("Status", data[1] & 0xff);
        long num = byteToNum(data, 2, 4);
        // Money is in hundredths: 1234 becomes "12.34".
        jsonObject.put("Money", "" + num / 100.0f);
        return jsonObject;
    }

    private JSONObject parseClosedData(byte[] data) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        // Same layout as the open command: card 1-3, account 4-7, wallet 8, IDNo 9, then money in
        // hundredths at 10-13.
        long card = byteToNum(data, 1, 3);
        long acc = byteToNum(data, 4, 4);
        int wallet = data [8] & 0xff;
        int cls = data [9] & 0xff;
        float money = byteToNum(data, 10, 4);
        jsonObject.put("CardCode", card);
        jsonObject.put("AccNum", acc);
        jsonObject.put("WalletNum", wallet);
        jsonObject.put("Money", money / 100.0f);
        jsonObject.put("IDNo", cls);
        return jsonObject;
    }

    @Override
    public void openValve(HashMap<String, String> maps) {
        // Page keys map to fields: IDNo fills clsNum and sumCountDb fills usedWater; none of them
        // is parsed until the command is built.
        cardCode = maps.get("CardCode");
        accNum = maps.get("AccNum");
        walletNum = maps.get("WalletNum");
        clsNum = maps.get("IDNo");
        type = maps.get("Type");
        usedWater = maps.get("sumCountDb");
        sendCommand(CODE_OPEN);
    }

    @Override
    public void getStatus(HashMap<String, String> maps) {
        accNum = maps.get("AccNum");
        sendCommand(CODE_STATUS);
    }

    @Override
    public void getDealRec(HashMap<String, String> maps) {
        // Resetting the counter makes a new upload start from part one even if an earlier one
        // stopped part way.
        recCount = 0;
        sendCommand(CODE_REC);
    }
}

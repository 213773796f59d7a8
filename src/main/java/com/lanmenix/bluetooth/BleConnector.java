/*
 * Base for Bluetooth LE connectors driven by a WebView page. The constructor hands the instance to
 * the shared BleManager, which does the radio work. Results come back through setResult: it
 * answers connection changes itself and passes every other message to the subclass's onResult.
 * Subclasses build frames with createCommandData and use the helpers for key derivation, CRC plus
 * AES encryption, and little-endian packing. Replies reach the page as JSON through a javascript:
 * URL that calls native.<serverName>.
 */
package com.lanmenix.bluetooth;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;

import com.lanmenix.interfaces.BleSender;
import com.lanmenix.scp50.R;
import com.lanmenix.util.Utility;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BleConnector implements BleSender{
    private WebView webView;
    private BleManager manager;

    static final int CODE_CONNECT_STATUS = 1003;    //蓝牙连接状态变化

    public static final int DEVICE_TYPE_NON = 100000;   //未知设备
    public static final int DEVICE_TYPE_ET  = 100001;
    public static final int DEVICE_TYPE_UMC = 100002;

    BleConnector(WebView webView) {
        manager = BleManager.getInstance();
        manager.setConnector(this);
        this.webView = webView;
    }

    /**
     *  获取随机密钥
     */
    static byte[] getRandomKey(String cardNo){
        // The card number must be even-length hex of 6 to 16 bytes: fewer than 6 throws on the
        // reads below, and more than 16 throws on the copy. Bytes 6 to 15 are overwritten with
        // wrapped pairwise sums and differences; for example, card bytes 0x05, 0x03 give key[6] =
        // 0x08 and key[11] = 0x02.
        byte[] bytes = hexString2Byte(cardNo);
        byte[] key = new byte[16];
        System.arraycopy(bytes,0,key,0,bytes.length);
        key[6] = (byte)(bytes[0] + bytes[1]);
        key[7] = (byte)(bytes[1] + bytes[2]);
        key[8] = (byte)(bytes[2] + bytes[3]);
        key[9] = (byte)(bytes[3] + bytes[4]);
        key[10] = (byte)(bytes[4] + bytes[5]);

        key[11] = (byte)(bytes[0] - bytes[1]);
        key[12] = (byte)(bytes[1] - bytes[2]);
        key[13] = (byte)(bytes[2] - bytes[3]);
        key[14] = (byte)(bytes[3] - bytes[4]);
        key[15] = (byte)(bytes[4] - bytes[5]);
        return key;
    }

    /**
     * 生成17字节命令数据，首字节为0x01
     */
    static byte[] getRandomCommand() {
        byte[] bytes = new byte[17];
        bytes[0] = 0x01;
        return bytes;
    }

    /**
     * 16进制字符串转byte数组（从字符串末尾开始逆序转换）
     */
    private static byte[] hexString2Byte(String hexString) {
        // Pairs are read from the end, so "A1B2C3" becomes {0xC3, 0xB2, 0xA1}; an odd length makes
        // the last substring start at -1 and throws.
        byte[] bytes = new byte[hexString.length() / 2];
        for (int i = hexString.length(); i > 0; i -= 2){
            String res = hexString.substring(i - 2,i);
            int digit = Integer.parseInt(res,16);
            bytes[(hexString.length() - i) / 2] = (byte)digit;
        }
        return bytes;
    }

    /**
     * 指令数据封装
     */
    abstract byte[] createCommandData(int receiverId, byte[] data);

    /**
     * int(long)转byte数组
     */
    byte[] intToByte(long data, int size) {
        byte[] bytes = new byte[size];
        // Little-endian: 0x1234 with size 2 gives {0x34, 0x12}, and bits beyond size bytes are
        // dropped.
        for (int i = 0; i < size; i++) bytes[i] = (byte)((data >> (i * 8)) & 0xFF);
        return bytes;
    }

    /**
     * 获取连接的蓝牙Mac地址
     */
    public String getAddress() { return manager.getAddress(); }

    /**
     * 加密数据
     * @param command 待加密数据
     * @param data 接收加密数据帧引用
     * @param randomKey 加密密钥
     */
    void encryptData(byte[] command, byte[] data, byte[] randomKey) {
        // The command array is changed in place: byte 15 receives the BleEncrypt.crc8 value for
        // command and command.length - 1, and then the whole array is encrypted.
        command[15] = (byte)BleEncrypt.crc8(command,command.length - 1);
        printArray("未加密数据",command);
        byte[] bytes = BleEncrypt.aesEncrypt(command, randomKey);
        // The ciphertext goes into data from index 1 onward, leaving data[0] to the caller; if
        // encryption returns null, data is left unchanged.
        if (bytes != null) System.arraycopy(bytes,0,data,1,bytes.length);
    }

    /**
     * 向H5页面返回数据
     */
    public void returnDataToH5(String status, Object msg, String content, String serverName) {
        // The JSON puts status under "code", content under "msg" and msg under "data", so status
        // "1", msg "" and some text give {"code":"1","msg":text,"data":""}. If building it fails,
        // nothing is sent.
        String str = getJsonResult(status, msg, content);
        if (str != null) webView.loadUrl("javascript:native."+serverName+"("+str+")");
    }

    /**
     * 获取Json字符串
     */
    private String getJsonResult(String status, Object data, String code) {
        try {
            JSONObject jsonData = new JSONObject();
            jsonData.put("code",status);
            jsonData.put("msg",code);
            jsonData.put("data",data);
            return jsonData.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 数据返回结果
     * @param messageType 消息类型
     * @param isEncrypted 结果标志（连接状态消息时表示是否已连接）
     * @param msgRes      消息内容
     * @param msgId       消息id
     */
    void setResult(int messageType, boolean isEncrypted, byte[] msgRes, String msgId) {
        if (messageType == CODE_CONNECT_STATUS) {
            // For connection messages isEncrypted means connected: true sends code "1" and false
            // sends code "2", both to the page's sendBleResult.
            if (isEncrypted)
                returnDataToH5("1", "", Utility.getResString(R.string.bluetooth_connected), "sendBleResult");
            else
                returnDataToH5("2", "", Utility.getResString(R.string.bluetooth_disconnected), "sendBleResult");
        } else {
            onResult(messageType, isEncrypted, msgRes, msgId);
        }
    }

    /**
     * 数据返回结果
     */
    abstract void onResult(int messageType, boolean isEncrypted, byte[] msgRes, String msgId);

    /**
     * 发送连接蓝牙请求
     * @param activity 上下文
     * @param mac 蓝牙设备mac地址
     */
    public void connect(Activity activity,String mac) {
        manager.setBluetoothId(mac);
        manager.connect(activity);
    }

    /**
     * 是否有蓝牙设备已连接上
     */
    public boolean isConnected() {
        return manager.getConnectStatus() == 2;
    }

    /**
     * 断开当前连接的蓝牙设备并取消注册Receiver
     */
    public void close(Context context) {
        manager.closeBle();
        manager.unregisterReceiver(context);
    }

    /**
     * 判断是否打开了蓝牙
     */
    public boolean isBluetoothEnable() { return manager.isBluetoothEnable(); }

    /**
     * 打开蓝牙
     */
    public void openBleAdapter(Activity activity) { manager.openBleAdapter(activity); }

    /**
     * 发送数据到蓝牙设备
     * @param commandContent 指令内容
     */
    void sendCommand(int commandContent) { manager.sendCommand(commandContent); }

    static void printArray(String name, byte[] data) {
        StringBuilder res = new StringBuilder();
        res.append(name).append(" = ").append("[");
        // Masking with 0xFF keeps negative bytes from printing as ffffffxx; the trailing comma is
        // removed below.
        for (byte i : data) res.append(Integer.toHexString(i & 0xFF)).append(",");
        res.deleteCharAt(res.length() - 1).append("]");
        Utility.printLog(res.toString());
    }

    /**
     * 开启蓝牙回调
     */
    void onAdapterEnabled() {
        returnDataToH5("1", "", Utility.getResString(R.string.ble_enabled_success), "hintBluetoothCB");
    }

    /**
     * byte数组转long
     * @param bytes  数据byte数组
     * @param index  起始下标
     * @param length byte数组中的byte数
     */
    long byteToNum(byte[] bytes, int index, int length) {
        long val = 0;
        // Inverse of intToByte: {0x34, 0x12} read from index 0 with length 2 gives 0x1234, and
        // masking with 0xFF stops sign extension.
        for (int i = 0; i < length; i++) val += ((long)(bytes[index + i] & 0xFF)) << (8 * i);
        return val;
    }
}

/*
 * Stand-in for the meter library's CMDUtils (com.example.jooronjar, served by no registry): builds
 * the commands the app sends to a meter and writes them through BluetoothService. The frames are
 * this stand-in's own, shared with AnalyTools / AnalyAdminTools and a stand-in meter:
 *
 *   0xAA 0x55 | cmd | flag | len | payload (len bytes) | xor of cmd..last payload byte
 *
 * Requests carry the caller's boolean in flag (1/0, 1 where the call has none); replies carry
 * their status there (1 done, 0 failed) and the command code | 0x80. Numbers are big-endian,
 * times 6 BCD bytes yyMMddHHmmss, money in 1/1000 yuan.
 */
package com.example.jooronjar.utils;

import android.util.Log;

import com.example.jooronjar.BluetoothService;

import java.io.IOException;
import java.nio.ByteBuffer;

public class CMDUtils {
    public static final int HEAD0 = 0xAA, HEAD1 = 0x55, REPLY = 0x80;
    /** Requests (replies are the code | REPLY). */
    public static final int QUERY = 0x01, COLLECT = 0x02, ACK_RECORD = 0x03, DOWN_RATE = 0x04,
            DEAL_START = 0x05, CLEAR = 0x06, PROJECT = 0x07, DEVICE_TYPE = 0x08;
    /** Sent by the meter unasked: the rate (use) ended; a deal was stopped at the device. */
    public static final int RATE_END = 0x89, DEAL_STOP = 0x8A;

    /** Asks the device for its state (reply: WaterCodeListener.chaxueNewshebeiOnback, OnWaterAdminListener.chaxueshebeiOnback). */
    public static void chaxueshebei(BluetoothService bs, boolean flag) {
        quietly(bs, frame(QUERY, flag ? 1 : 0, new byte[0]));
    }

    /** Asks for the stored usage record (reply: caijishujuOnback). */
    public static void caijishuju(BluetoothService bs, boolean flag) {
        quietly(bs, frame(COLLECT, flag ? 1 : 0, new byte[0]));
    }

    /** Hands the server's rate (downData, hex) to the device (reply: xiafafeilvOnback). */
    public static void downFateToDev(BluetoothService bs, String downData) {
        try {
            bs.write(frame(DOWN_RATE, 1, DigitalTrans.hexStringToBytes(downData)));
        } catch (IOException | RuntimeException e) {
            Log.w("CMDUtils", "downFateToDev: " + e);
        }
    }

    /** Starts a deal with the server's data (downData, hex) (reply: startDeal). */
    public static void dealStart(BluetoothService bs, String downData) throws IOException {
        byte[] data;
        try {
            data = DigitalTrans.hexStringToBytes(downData);
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage());
        }
        bs.write(frame(DEAL_START, 1, data));
    }

    /** Tells the device the record was taken, so it may drop it (reply: fanhuicunchuOnback). */
    public static void fanhuicunchu(BluetoothService bs, boolean flag, String timeText, int perMoney,
                                    int modelID, int AccID, int PrjID) throws IOException {
        if (timeText == null || !timeText.matches("\\d{12}")) throw new IOException("time: " + timeText);
        byte[] p = ByteBuffer.allocate(19).put(DigitalTrans.hexStringToBytes(timeText))
                .putInt(perMoney).put((byte) modelID).putInt(AccID).putInt(PrjID).array();
        bs.write(frame(ACK_RECORD, flag ? 1 : 0, p));
    }

    /** Clears the device's registration (reply: qingchushebeiOnback). */
    public static void qingchushebei(BluetoothService bs, boolean flag) {
        quietly(bs, frame(CLEAR, flag ? 1 : 0, new byte[0]));
    }

    /** Writes the device number and project (reply: xiafaxiangmuOnback). */
    public static void xiafaxiangmu(BluetoothService bs, int devId, int prjId, boolean flag) throws IOException {
        bs.write(frame(PROJECT, flag ? 1 : 0, ByteBuffer.allocate(8).putInt(devId).putInt(prjId).array()));
    }

    /** Writes the device type: typeIndex 0-5 and the sub-type id (reply: settingDeciveType). */
    public static void settingDecive(BluetoothService bs, int mode, int typeIndex, int devTypeId, boolean flag)
            throws IOException {
        if (typeIndex < 0 || typeIndex > 5) throw new IOException("device type index " + typeIndex);
        byte[] p = ByteBuffer.allocate(6).put((byte) mode).put((byte) typeIndex).putInt(devTypeId).array();
        bs.write(frame(DEVICE_TYPE, flag ? 1 : 0, p));
    }

    /** One frame: header, cmd, flag, length, payload, checksum. */
    public static byte[] frame(int cmd, int flag, byte[] payload) {
        if (payload.length > 255) throw new IllegalArgumentException("payload over 255 bytes");
        byte[] f = new byte[payload.length + 6];
        f[0] = (byte) HEAD0;
        f[1] = (byte) HEAD1;
        f[2] = (byte) cmd;
        f[3] = (byte) flag;
        f[4] = (byte) payload.length;
        System.arraycopy(payload, 0, f, 5, payload.length);
        f[f.length - 1] = xor(f, f.length - 1);
        return f;
    }

    /**
     * For a reader cutting a byte stream into frames: the length of the frame at the start of buf,
     * 0 while more bytes are needed, or minus the count of leading bytes that start no frame.
     */
    public static int frameLength(byte[] buf) {
        if (buf.length == 0) return 0;
        if ((buf[0] & 0xFF) != HEAD0 || (buf.length > 1 && (buf[1] & 0xFF) != HEAD1)) {
            int i = 1;
            while (i < buf.length && (buf[i] & 0xFF) != HEAD0) i++;
            return -i;
        }
        if (buf.length < 5) return 0;
        int total = (buf[4] & 0xFF) + 6;
        return buf.length >= total ? total : 0;
    }

    /** The payload of a whole, well-formed frame, or null. */
    static byte[] payloadOf(byte[] f) {
        if (f == null || f.length < 6 || frameLength(f) != f.length || xor(f, f.length - 1) != f[f.length - 1])
            return null;
        byte[] p = new byte[f.length - 6];
        System.arraycopy(f, 5, p, 0, p.length);
        return p;
    }

    private static byte xor(byte[] f, int end) {
        byte x = 0;
        for (int i = 2; i < end; i++) x ^= f[i];
        return x;
    }

    private static void quietly(BluetoothService bs, byte[] frame) {
        try {
            bs.write(frame);
        } catch (IOException e) {
            Log.w("CMDUtils", "write: " + e);
        }
    }
}

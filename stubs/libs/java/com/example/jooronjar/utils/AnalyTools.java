/*
 * Stand-in for the meter library's AnalyTools (com.example.jooronjar, served by no registry):
 * reads one reply frame (format in CMDUtils) and calls the WaterCodeListener. Payloads:
 *   QUERY reply (34 bytes): use state u8, DevID u32, PrjID u32, AccID u32, session key 4,
 *     random 4, sub state u8, device state u8, device count u32, seconds left u32, protocol u8,
 *     model code u8, kind u8 (the last two for AnalyAdminTools)
 *   COLLECT reply (31 bytes): time BCD 6, money u32, mode u8, AccID u32, MAC 6, PrjID u32,
 *     protocol u8, gate u8, cookie 4
 *   RATE_END (4 bytes): money u32; ACK_RECORD, DOWN_RATE, DEAL_START replies and DEAL_STOP: none
 * A reply with status 0 or a short payload is reported as failed, its missing fields 0.
 * Frames that are not whole or fail the checksum are dropped.
 */
package com.example.jooronjar.utils;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class AnalyTools {
    private static WaterCodeListener listener;

    public static void setWaterCodeLisnter(WaterCodeListener l) {
        listener = l;
    }

    public static void analyWaterDatas(byte[] frame) {
        byte[] p = CMDUtils.payloadOf(frame);
        WaterCodeListener l = listener;
        if (p == null || l == null) {
            Log.w("AnalyTools", "dropped " + DigitalTrans.bytesToHexString(frame));
            return;
        }
        boolean ok = frame[3] == 1;
        switch (frame[2] & 0xFF) {
            case CMDUtils.QUERY | CMDUtils.REPLY: {
                ByteBuffer b = padded(p, 34);
                l.chaxueNewshebeiOnback(ok && p.length >= 34, b.get() & 0xFF, b.getInt(), b.getInt(), b.getInt(),
                        bytes(b, 4), bytes(b, 4), b.get() & 0xFF, b.get() & 0xFF, b.getInt(), b.getInt(),
                        String.valueOf(b.get() & 0xFF));
                break;
            }
            case CMDUtils.COLLECT | CMDUtils.REPLY: {
                ByteBuffer b = padded(p, 31);
                String time = DigitalTrans.bytesToHexString(bytes(b, 6));
                int money = b.getInt(), mode = b.get() & 0xFF, acc = b.getInt();
                String mac = DigitalTrans.bytesToHexString(bytes(b, 6)).replaceAll("(..)(?!$)", "$1:");
                l.caijishujuOnback(ok && p.length >= 31, time, money, mode, acc, mac, b.getInt(),
                        String.valueOf(money), String.valueOf(b.get() & 0xFF), String.valueOf(b.get() & 0xFF),
                        DigitalTrans.bytesToHexString(bytes(b, 4)));
                break;
            }
            case CMDUtils.ACK_RECORD | CMDUtils.REPLY:
                l.fanhuicunchuOnback(ok);
                break;
            case CMDUtils.DOWN_RATE | CMDUtils.REPLY:
                l.xiafafeilvOnback(ok);
                break;
            case CMDUtils.DEAL_START | CMDUtils.REPLY:
                l.startDeal(ok);
                break;
            case CMDUtils.RATE_END:
                l.jieshufeilvOnback(ok && p.length >= 4, padded(p, 4).getInt());
                break;
            case CMDUtils.DEAL_STOP:
                l.stopDeal(ok);
                break;
            default:
                Log.w("AnalyTools", "not for this listener: " + DigitalTrans.bytesToHexString(frame));
        }
    }

    /** The payload, zero-filled up to n bytes. */
    static ByteBuffer padded(byte[] p, int n) {
        return ByteBuffer.wrap(Arrays.copyOf(p, Math.max(p.length, n)));
    }

    private static byte[] bytes(ByteBuffer b, int n) {
        byte[] out = new byte[n];
        b.get(out);
        return out;
    }
}

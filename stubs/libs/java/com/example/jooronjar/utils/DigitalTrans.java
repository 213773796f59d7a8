/*
 * Stand-in for the meter library's DigitalTrans (com.example.jooronjar, served by no registry):
 * hex / byte conversions.
 */
package com.example.jooronjar.utils;

public class DigitalTrans {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /** "0A1B..." (upper case, two digits a byte); "" for null. */
    public static String bytesToHexString(byte[] bytes) {
        if (bytes == null) return "";
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) sb.append(HEX[(b >> 4) & 0xF]).append(HEX[b & 0xF]);
        return sb.toString();
    }

    /** A number in hex, upper case, padded to whole bytes: 10 -> "0A", 300 -> "012C". */
    public static String algorismToHEXString(int value) {
        String s = Integer.toHexString(value).toUpperCase();
        return s.length() % 2 == 0 ? s : "0" + s;
    }

    /** The bytes a hex string spells ("" or null: none). */
    public static byte[] hexStringToBytes(String hex) {
        if (hex == null) return new byte[0];
        if (hex.length() % 2 != 0) throw new IllegalArgumentException("odd hex length: " + hex);
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(hex.charAt(2 * i), 16), lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) throw new IllegalArgumentException("not hex: " + hex);
            out[i] = (byte) (hi << 4 | lo);
        }
        return out;
    }
}

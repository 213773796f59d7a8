/*
 * Groups the app's signing and encryption helpers. Most of them are native methods from the
 * library loaded in the static block, and one is an MD5 hex digest written in Java. The Java
 * wrappers adjust or default their inputs, then call a native method with the static mContext, so
 * mContext has to be assigned before they are used.
 */
package com.lanmenix.util;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Encrypt
{
    static {
        // Runs once, when the class is first initialised. If the library cannot be loaded,
        // System.loadLibrary throws UnsatisfiedLinkError and the class cannot be used.
        System.loadLibrary("encrypt");
    }

    public static native String getReqSign(Context context, String[] keys, String[] values);

    static String Md5Encrypt(String msg) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
            // getBytes with no argument uses the platform's default charset, so the digest depends
            // on that charset for non-ASCII text.
            digest.update(msg.getBytes());
            return getHexString(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Returns an empty string, not null, when the MD5 algorithm is unavailable.
        return "";
    }

    private static String getHexString(byte[] digest) {
        StringBuilder hexString = new StringBuilder();
        for (byte aDigest : digest) {
            String hex = Integer.toHexString(aDigest & 0xFF);
            // Pads single-digit bytes to two characters. 0x0A gives "a", which becomes "0a", and
            // -1 & 0xFF gives 255, which becomes "ff", so the output is always twice the digest
            // length.
            if (hex.length() == 1) hexString.append('0');
            hexString.append(hex);
        }
        return hexString.toString();
    }

    /**
     * des加密
     */
    public static String desEncrypt(String msg, String password, String... iv) {
        String strKey = password;
        // An 8-character key is extended with sixteen '0' characters to 24 characters. Keys of any
        // other length are passed on unchanged.
        if (password.length() == 8)
            strKey += "0000000000000000";
        // The IV is optional. When no third argument is passed, the built-in default is used, and
        // only the first extra argument is ever read.
        String strInit = (iv == null || iv.length == 0 ? "12347890" : iv[0]);
        return des3EncodeCBC(mContext, msg, strKey, strInit).trim();
    }

    public static String qrEncrypt(String code, int length, int bit) {
        byte[] original = null;
        try {
            original = code.getBytes("GB2312");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Returns null when the GB2312 conversion fails, so callers must handle a null result.
        if (original == null) return null;
        return des3EncodeEBC(mContext, original, length, bit).trim();
    }

    public static String qrDecrypt(String data, int length, int bit) {
        byte[] decode = des3DecodeEBC(mContext, data, length, bit);
        // A null result from the native decoder is passed back as null rather than turned into a
        // string.
        if (decode == null) return null;
        String code = null;
        try {
            code = new String(decode, "GB2312").trim();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return code;
    }

    public static String getReqSign(String[] keys, String[] values) {
        return getReqSign(mContext, keys, values);
    }

    public static native String des3EncodeCBC(Context context, String msg, String strKey, String strIv);

    public static native String des3DecodeCBC(Context context, String msg, String strKey, String strIv);

    public static native String des3EncodeEBC(Context context, byte[] code, int length, int bit);

    public static native byte[] des3DecodeEBC(Context context, String data, int length, int bit);

    public static native String aesEncode(Context context, String msg);

    public static native String aesDecode(Context context, String msg);

    public static Context mContext;
}

package com.lanmenix.bluetooth;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The water controllers' frame protection: CRC-8 (polynomial 0x07, initial 0) over a command's
 * first bytes, and AES-128/ECB without padding over 16-byte blocks.
 */
public final class BleEncrypt {

    private BleEncrypt() {
    }

    /**
     * CRC-8 of data[0..length-1], in 0-255.
     */
    static int crc8(byte[] data, int length) {
        int crc = 0;
        for (int i = 0; i < length; i++) {
            crc ^= data[i] & 0xff;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x80) != 0 ? ((crc << 1) ^ 0x07) & 0xff : (crc << 1) & 0xff;
            }
        }
        return crc;
    }

    static byte[] aesEncrypt(byte[] data, byte[] key) {
        return aes(Cipher.ENCRYPT_MODE, data, key);
    }

    /**
     * null when the key or data does not fit.
     */
    static byte[] aesDecrypt(byte[] data, byte[] key) {
        return aes(Cipher.DECRYPT_MODE, data, key);
    }

    private static byte[] aes(int mode, byte[] data, byte[] key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }
}

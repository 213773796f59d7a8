package com.sollator.zqxy.utils;

import android.util.Base64;

import com.sollator.zqxy.AppConfig;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The devices server sends the replies of the two rate requests (downRate_dryer,
 * airConditionerDownRate) encoded, whatever their error_code; every other reply is plain JSON. The
 * encoding is this module's own, shared with the devices server stand-in:
 * <pre>
 *   key  = the first 16 bytes of SHA-256(UTF-8 bytes of AppConfig.secretToken)  (a placeholder token)
 *   body = Base64 (standard alphabet, no line breaks) of
 *          IV (16 random bytes) || AES/CBC/PKCS5Padding(key, IV, UTF-8 bytes of the JSON reply)
 * </pre>
 * decrypt reverses it and gives the JSON text; a body not of this form, or sealed under another
 * token, throws.
 */
public class ResponseDecryptor {

	public static String decrypt(String body) throws Exception {
		byte[] data = Base64.decode(body.trim(), Base64.NO_WRAP);
		if (data.length < 32 || data.length % 16 != 0) {
			throw new IllegalArgumentException("not a rate reply");
		}
		byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256")
				.digest(AppConfig.secretToken.getBytes(StandardCharsets.UTF_8)), 16);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(data, 0, 16));
		return new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
	}
}

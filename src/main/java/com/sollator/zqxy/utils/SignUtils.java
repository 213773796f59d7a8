package com.sollator.zqxy.utils;

import com.sollator.zqxy.AppConfig;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

/**
 * Request signature of the devices module (its own scheme; the devices server stand-in checks it):
 * <ol>
 * <li>the signed parameters are the map the caller builds (the form may carry more fields);</li>
 * <li>they are sorted by key (String.compareTo) and joined as key=value with '&amp;', a null value
 * counting as the empty string;</li>
 * <li>"&amp;secretToken=" + AppConfig.secretToken is appended (a placeholder token);</li>
 * <li>the signature is the lower-case hex SHA-256 of the UTF-8 bytes of that text.</li>
 * </ol>
 * Example: {PrjID=3, AccID=7} signs "AccID=7&amp;PrjID=3&amp;secretToken=SECRET_TOKEN_PLACEHOLDER".
 */
public class SignUtils {

	public static String getSignature(Map<String, String> params) {
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> e : new TreeMap<>(params).entrySet()) {
			text.append(e.getKey()).append('=').append(e.getValue() == null ? "" : e.getValue()).append('&');
		}
		text.append("secretToken=").append(AppConfig.secretToken);
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.toString().getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}

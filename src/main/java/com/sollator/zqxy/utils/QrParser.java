package com.sollator.zqxy.utils;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

/**
 * Reads the query parameters of a device QR code given as a URL, e.g.
 * "https://host/path?type=MAC&amp;dev=AA:BB:CC:DD:EE:FF" gives type "MAC" and dev the address.
 */
public class QrParser {

	/** The parameters of one code; handed on to DeviceScanRegisterActivity as "urlEntity". */
	public static class ParsedQr implements Serializable {
		private static final long serialVersionUID = 1L;
		public HashMap<String, String> params = new HashMap<>();

		public ParsedQr() {
		}
	}

	/**
	 * The parameters after '?' up to any '#', percent-decoded; a name without '=' gets "", and of
	 * a repeated name the first value counts. Text without '?' has no parameters.
	 */
	public static ParsedQr parse(String text) {
		ParsedQr qr = new ParsedQr();
		int start = text.indexOf('?');
		if (start < 0) return qr;
		String query = text.substring(start + 1);
		int hash = query.indexOf('#');
		if (hash >= 0) query = query.substring(0, hash);
		for (String pair : query.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String name = decode(eq < 0 ? pair : pair.substring(0, eq));
			if (!qr.params.containsKey(name)) {
				qr.params.put(name, eq < 0 ? "" : decode(pair.substring(eq + 1)));
			}
		}
		return qr;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			return s;
		}
	}
}

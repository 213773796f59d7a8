package com.sollator.zqxy.utils;

/**
 * Rules for the bath usage code the user sets.
 */
public class CodeUtils {

	/**
	 * A code is too simple when all its characters are the same ("11111") or when each character
	 * is one more, or each one less, than the one before ("12345", "54321", "abcde").
	 */
	public static boolean isSimpleCode(String code) {
		boolean same = true, up = true, down = true;
		for (int i = 1; i < code.length(); i++) {
			int step = code.charAt(i) - code.charAt(i - 1);
			same &= step == 0;
			up &= step == 1;
			down &= step == -1;
		}
		return same || up || down;
	}
}

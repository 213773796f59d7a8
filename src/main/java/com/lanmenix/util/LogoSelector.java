/*
 * Maps a bank's code, or failing that its name, to a drawable resource ID for its logo, returning
 * 0 when nothing matches.
 */
package com.lanmenix.util;

import com.lanmenix.scp50.R;

/**
 * 返回对应银行的Logo
 */
public class LogoSelector {

	/**
	 * 根据银行编号、名称，获得对应的Logo
	 * 
	 * @param bankCode
	 *            银行编号
	 * @param bankName
	 *            银行名称
	 * @return Logo的资源索引
	 */
	public static int getBankLogo(String bankCode, String bankName) {
		// With no code, the name is matched by keyword. With an unrecognised code, only the
		// exact-name table in getOtherBankIcon is tried.
		if (bankCode == null) return getIconByName(bankName);
		switch (bankCode) {
		case "2":
			return R.drawable.icbc;
		case "1":
			return R.drawable.boc;
		case "3":
			return R.drawable.cbc;
		case "4":
			return R.drawable.abc;
		case "5":
			return R.drawable.bocom;
		case "6":
			return R.drawable.psbc;
		case "7":
			return R.drawable.spdb;
		case "10":
			return R.drawable.cmb; //招商银行
		default:
			return getOtherBankIcon(bankName);
		}
	}

	/**
	 * 获取其他银行的Icon
	 */
	private static int getOtherBankIcon(String bankName) {
		// Only exact names match. Switching on a null String throws NullPointerException, and
		// every other name yields 0, which callers must treat as no logo.
		switch (bankName) {
		case ("甘肃银行"):
			return R.drawable.bog; // 甘肃银行
		case ("长沙银行"):
			return R.drawable.bcs; // 长沙银行
		default:
			return 0;
		}
	}

	/**
	 * 直接通过银行名称获得对应的银行Icon
	 */
	private static int getIconByName(String bankName) {
		// The tests run in order and the first keyword found wins, so a name containing keywords
		// of two banks gets the earlier bank's logo.
		if (bankName.contains("中国银行") || bankName.contains("中行")) {
			return R.drawable.boc;
		} else if (bankName.contains("工商") || bankName.contains("工行")) {
			return R.drawable.icbc;
		} else if (bankName.contains("农业") || bankName.contains("农行")) {
			return R.drawable.abc;
		} else if (bankName.contains("建设") || bankName.contains("建行")) {
			return R.drawable.cbc;
		} else if (bankName.contains("交通") || bankName.contains("交行")) {
			return R.drawable.bocom;
		} else if (bankName.contains("邮政") || bankName.contains("邮储")) {
			return R.drawable.psbc;
		} else if (bankName.contains("招商") || bankName.contains("招行")) {
			return R.drawable.cmb;
		} else if (bankName.contains("浦发") || bankName.contains("浦东发展")) {
			return R.drawable.spdb;
		} else {
			return getOtherBankIcon(bankName);
		}
	}
}

package com.sollator.zqxy;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Values every devices-server request carries. LoginUtils and the main screens fill them in; the
 * token and the user id are placeholders (no real key is kept here).
 */
public class AppConfig {
	/** The app's versionName, sent as "version". */
	public static String version = "";
	/** Sent as "secretToken" and used by SignUtils and ResponseDecryptor. A placeholder. */
	public static String secretToken = "SECRET_TOKEN_PLACEHOLDER";
	/** The card-app account number handed to LoginUtils.login, sent as "accNum". */
	public static String accNum = "";
	/** The card app's project name handed to LoginUtils.login. */
	public static String appPrjName = "";
	/** Sent as "userId" to the aggregated payment. A placeholder. */
	public static String USER_ID = "USER_ID_PLACEHOLDER";

	/** The versionName of the installed app, or "" when it cannot be read. */
	public static String getVersion(Context context) {
		try {
			String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			return name == null ? "" : name;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}

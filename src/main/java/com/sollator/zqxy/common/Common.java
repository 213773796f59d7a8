package com.sollator.zqxy.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.google.gson.Gson;
import com.sollator.zqxy.R;
import com.sollator.zqxy.databean.BathCodeInfo;
import com.sollator.zqxy.databean.DeviceInfo;
import com.sollator.zqxy.databean.UserInfo;
import com.sollator.zqxy.ui.MainAdminActivity;
import com.sollator.zqxy.ui.MainUserActivity;
import com.sollator.zqxy.widget.DialogAnimation;
import com.sollator.zqxy.widget.TipsDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Shared state and helpers of the devices module. The session lives in the "adminInfo"
 * preferences: "user_info" (UserInfo as JSON), "user_phone_num", "is_user" (1 admin, 2 user) and
 * the per-phone device keys ("user_brathe", "user_drink", "last_use_device" + phone).
 */
public class Common {
	/** The devices server, set by LoginUtils.login. */
	public static String URL = "";
	public static String BASE_URL = "";
	/** The WeChat app id. A placeholder. */
	public static final String APP_ID = "APP_ID_PLACEHOLDER";

	private static final String PREFS = "adminInfo";
	private static final String BATH_CODE = "bath_code_info";

	public static boolean isNetWorkConnected(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static void showToast(Context context, String message, int gravity) {
		Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
		toast.setGravity(gravity, 0, 0);
		toast.show();
	}

	public static void showToast(Context context, int resId, int gravity) {
		showToast(context, context.getString(resId), gravity);
	}

	/** The logged-in user, or null when none is stored. */
	public static UserInfo getUserInfo(SharedPreferences prefs) {
		return fromJson(prefs.getString("user_info", ""), UserInfo.class);
	}

	public static void saveUserInfo(Context context, UserInfo userInfo) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
				.putString("user_info", new Gson().toJson(userInfo)).commit();
	}

	public static String getUserPhone(SharedPreferences prefs) {
		return prefs.getString("user_phone_num", "");
	}

	/** True when the user belongs to a project (PrjID 0 means none is bound yet). */
	public static boolean isBindAccount(SharedPreferences prefs) {
		UserInfo userInfo = getUserInfo(prefs);
		return userInfo != null && userInfo.PrjID != 0;
	}

	public static BathCodeInfo getBathCode(Context context) {
		return fromJson(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(BATH_CODE, ""), BathCodeInfo.class);
	}

	public static void saveBathCode(Context context, BathCodeInfo bathCodeInfo) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
				.putString(BATH_CODE, new Gson().toJson(bathCodeInfo)).commit();
	}

	public static DeviceInfo getBindBratheDeviceInfo(SharedPreferences prefs) {
		return fromJson(prefs.getString("user_brathe" + getUserPhone(prefs), ""), DeviceInfo.class);
	}

	public static DeviceInfo getBindDrinkDeviceInfo(SharedPreferences prefs) {
		return fromJson(prefs.getString("user_drink" + getUserPhone(prefs), ""), DeviceInfo.class);
	}

	/** The device the user last opened (bath, drink, washer or air conditioner). */
	public static DeviceInfo getSaveWaterDeviceInfo(SharedPreferences prefs) {
		return fromJson(prefs.getString("last_use_device" + getUserPhone(prefs), ""), DeviceInfo.class);
	}

	/** Money held in 1/1000 yuan shown in yuan with two decimals, e.g. 2500 and "元" give "2.50元". */
	public static String getShowMonty(double money, String unit) {
		return String.format(Locale.US, "%.2f", money / 1000d) + unit;
	}

	/** The text cut at each occurrence of separator (taken literally); trailing empty parts drop. */
	public static String[] getSubString(String text, String separator) {
		return text.split(Pattern.quote(separator));
	}

	/** "yyyy-MM-dd HH:mm", e.g. "2017-01-01 12:00". */
	public static String timeconvertHHmm(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(millis));
	}

	/** A bare MAC as getRemoteDevice wants it: "a1b2c3d4e5f6" gives "A1:B2:C3:D4:E5:F6". */
	public static String getMacMode(String mac) {
		String hex = mac.replace(":", "").toUpperCase(Locale.US);
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < hex.length(); i += 2) {
			if (i > 0) out.append(':');
			out.append(hex, i, Math.min(i + 2, hex.length()));
		}
		return out.toString();
	}

	public static void showNoNetworkDailog(final TipsDialog tipsDialog, Activity activity) {
		if (tipsDialog == null) return;
		tipsDialog.withTitle(activity.getString(R.string.tips)).withMessage(activity.getString(R.string.no_network))
				.withEffect(DialogAnimation.Fadein).withCancelable(false)
				.withButton2Text(activity.getString(R.string.i_known)).setButton2Click(new View.OnClickListener() {
					public void onClick(View v) {
						tipsDialog.dismiss();
					}
				}).show();
	}

	/**
	 * The server said the login expired (error_code 7): tells the user, then closes the module back
	 * to the card app through the main screen's "exit" extra; its onDestroy clears the session, and
	 * the next entry logs in again.
	 */
	public static void logout(final Activity activity, final SharedPreferences prefs, final TipsDialog tipsDialog, String message) {
		if (tipsDialog == null) return;
		tipsDialog.withTitle(activity.getString(R.string.tips))
				.withMessage(TextUtils.isEmpty(message) ? activity.getString(R.string.server_error) : message)
				.withEffect(DialogAnimation.Fadein).withCancelable(false)
				.withButton2Text(activity.getString(R.string.sure)).setButton2Click(new View.OnClickListener() {
					public void onClick(View v) {
						tipsDialog.dismiss();
						Class<?> main = prefs.getInt("is_user", 2) == 1 ? MainAdminActivity.class : MainUserActivity.class;
						activity.startActivity(new Intent(activity, main).putExtra("exit", true)
								.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
						activity.finish();
					}
				}).show();
	}

	/** The bean a JSON text holds, or null when the text is empty or not valid JSON for it. */
	public static <T> T fromJson(String json, Class<T> type) {
		if (TextUtils.isEmpty(json)) return null;
		try {
			return new Gson().fromJson(json, type);
		} catch (RuntimeException e) {
			return null;
		}
	}
}

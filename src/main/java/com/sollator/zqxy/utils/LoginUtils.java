/*
 * Logs a phone user into a server chosen at call time, stores the returned user record in the
 * "adminInfo" preferences, then opens the screen that matches a type code. login sets the global
 * URLs and optional account values, and doLogin posts the form to "login2" with FinalHttp. Its
 * success callback parses the reply, checks admin rights, saves the user and branches on the type.
 * For the bath-password type it goes on to fetchBathCode, an OkHttp GET whose result is saved and
 * picks one of two setup screens. One static loading dialog is shared between calls.
 */
package com.sollator.zqxy.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.widget.Toast;

import com.google.gson.Gson;
import com.sollator.zqxy.AppConfig;
import com.sollator.zqxy.common.Common;
import com.sollator.zqxy.databean.BathCodeInfo;
import com.sollator.zqxy.databean.UserInfo;
import com.sollator.zqxy.response.FindBathCodeResponse;
import com.sollator.zqxy.response.PublicGetData;
import com.sollator.zqxy.ui.BathChoseActivity;
import com.sollator.zqxy.ui.BathOrderActivity;
import com.sollator.zqxy.ui.CardBindSucessActivity;
import com.sollator.zqxy.ui.CardScanActivity;
import com.sollator.zqxy.ui.CodeSettingActivity;
import com.sollator.zqxy.ui.CodeSettingSucessActivity;
import com.sollator.zqxy.ui.DrinkChoseActivity;
import com.lanmenix.scp50.Web;
import com.sollator.zqxy.ui.MainAdminActivity;
import com.sollator.zqxy.ui.MainUserActivity;
import com.sollator.zqxy.ui.MyBillInfoActivity;
import com.sollator.zqxy.ui.RechageActivity;
import com.sollator.zqxy.ui.RepairActivity;
import com.sollator.zqxy.ui.WashingChosActivity;
import com.sollator.zqxy.widget.LoadingDialog2;
import com.sollator.zqxy.ui.admin.AdminCaptureActivity;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class LoginUtils {
	/**
	 * The callbacks dismiss whatever dialog was stored here last, so a login started while another
	 * is running replaces the reference the first one would dismiss.
	 */
	private static LoadingDialog2 loadingDialog;

	/**
	 * Holder idiom: the JVM initialises this class only on the first getInstance call, so the
	 * instance is built once and lazily under class-initialisation locking.
	 */
	private static class InstanceHolder
	{
		private static LoginUtils instance = new LoginUtils();
	}

	private LoginUtils()
	{
		
	}

	/**
	 * doLogin uses this to reach the instance method fetchBathCode.
	 */
	public static  LoginUtils getInstance()
	{
		return InstanceHolder.instance;
	}

	/**
	 * Type codes passed to login; 0 and 1 open a main screen, and the codes below open one feature
	 * screen after a successful login.
	 */
	public static final int ADMIN_LOGIN = 0;	//管理员登录
	public static final int USER_LOGIN = 1;		//用户登录

	public static final int HOUSE_BATH = 100;		//洗浴预约
	public static final int SETTING_CODE = 101;		//洗浴密码设置
	public static final int MY_BILL = 102;	//我的缴费单
	public static final int RECHAGE = 103;		//充值缴费
	public static final int CARD_BIND = 104;		//校园卡
	public static final int REPAIR = 105;			//报修 

	/**
	 * Some of these values are also forwarded as the "capture_type" extra, so the opened screen
	 * can tell them apart.
	 */
	public static final int APARTMENT_BATH = 4;
	public static final int DRINK = 5;
	public static final int WASHING = 6;
	public static final int DRYER = 7;				//烘干机
	public static final int ELECTRICITY = 8;		//用电
	public static final int OTHER = 255;

	/**
	 * Only opens the Web screen with the tag "cjwt" and the given address; no request is made
	 * here.
	 */
	public static void question(final Activity activity,String cjwt){
		Intent intent = new Intent();
		intent.setClass(activity,Web.class);
		intent.putExtra("h5_tag", "cjwt");
		intent.putExtra("Url",cjwt);
		activity.startActivity(intent);
	}

	public static void login(final Activity activity,String url, final String telPhone, String prjID, final String isOpUser,String accNumParam, String appPrjNameParam, final String prjName, final int type) {
		Common.URL = url;
		Common.BASE_URL = url + "/appI/api/";
		if(accNumParam != null)
		{
			AppConfig.accNum = accNumParam;
		}
		if(appPrjNameParam != null)
		{
			AppConfig.appPrjName = appPrjNameParam;
		}

		// The user code is always sent as "0"; the stored AppConfig values are passed whether or
		// not they were just replaced.
		doLogin(activity, Common.BASE_URL, telPhone, prjID, "0", isOpUser, AppConfig.accNum, AppConfig.appPrjName, prjName, type);
	}

	private static  void  doLogin(final Activity activity, final String baseURl, final String strUserTel, String strProjectID, String strUserCode, final String strAdminLogin, final String accNum, String appPrjName, final String prjName, final int type) {
		if (Common.isNetWorkConnected(activity)) // 检查网络
		{
			// The dialog is shown only for a live activity, so loadingDialog may still refer to an
			// earlier dialog.
			if (isActivityAlive(activity))
				loadingDialog = DialogFactory.getInstance().showLoadingDialog(activity, "登入中.");
			AjaxParams parm = new AjaxParams();
			parm.put("TelPhone", strUserTel);
			parm.put("PrjID", strProjectID);
			parm.put("Code", strUserCode);
			parm.put("isOpUser", strAdminLogin);
			parm.put("accNum", accNum);
			parm.put("phoneSystem", "Android");
			parm.put("version", AppConfig.version);

			new FinalHttp().post(baseURl + "login2", parm,
					new AjaxCallBack<Object>() {
						@Override
						public void onSuccess(Object t) {
							super.onSuccess(t);
							if (isActivityAlive(activity))
								if (loadingDialog != null)
									loadingDialog.dismiss();

							String str = t.toString();
							PublicGetData mData = new Gson()
									.fromJson(str, PublicGetData.class);
							// Error codes "0" and "5" both count as success; any other code only
							// shows the server's message.
							if (mData.error_code.equals("0") || mData.error_code.equals("5"))// 登陆成功
							{
								UserInfo userResult = new Gson().fromJson(mData.data, UserInfo.class);
								if (userResult != null)
									userResult.TelPhone = strUserTel;
								// isOpUser "1" is an admin login: it needs a user record with
								// GroupID 1, otherwise it stops after the toast and before
								// anything is saved.
								if (strAdminLogin.equals("1")) {
									if (userResult == null || userResult.GroupID != 1) // 不是管理员
									{
										Toast.makeText(activity, "登录异常,没有该管理员", Toast.LENGTH_SHORT).show();
										return;
									}
								}

								// Phone and user JSON are saved for every successful type; Gson
								// writes a null record as the text "null".
								Intent mIntent = new Intent();
								SharedPreferences sp = activity.getSharedPreferences("adminInfo", Activity.MODE_PRIVATE);
								SharedPreferences.Editor mEdit = sp.edit();
								mEdit.putString("user_phone_num", strUserTel);
								mEdit.putString("user_info", new Gson().toJson(userResult));
								mEdit.commit();
								// Types 0 and 1 add the extras and set "is_user" to 1 for group 1
								// and 2 otherwise. For example, GroupID 3 gives is_user 2 and
								// MainUserActivity. These edits come after the first commit, so a
								// second commit is needed. GroupID is forced to 2 only in memory,
								// after serialisation, so the stored JSON keeps the server value.
								if (type == USER_LOGIN || type == ADMIN_LOGIN) {
									mIntent.putExtra("tellPhone", strUserTel);
									mIntent.putExtra("PrjID", "0");
									mIntent.putExtra("prijName", prjName);
									mIntent.putExtra("accNum", accNum);
									mIntent.putExtra("app_url", baseURl);
									if (userResult == null) {
										mEdit.putInt("is_user", 2);
										mEdit.putString("user_info", "");
										mIntent.setClass(activity, MainUserActivity.class);
									} else {
										userResult.TelPhone = strUserTel;
										if (userResult.GroupID == 1) {
											mEdit.putInt("is_user", 1);
											mIntent.setClass(activity, MainAdminActivity.class);
										} else {
											userResult.GroupID = 2;
											mEdit.putInt("is_user", 2);
											mIntent.setClass(activity, MainUserActivity.class);
										}
									}
									mEdit.commit();
									activity.startActivity(mIntent);
								}

								// The remaining types reuse mIntent, which carries extras only
								// when the 0/1 branch ran, so these screens get no login extras.
								// Types 0 and 1 match none of these branches.
								if(type == APARTMENT_BATH)
								{
									mIntent.setClass(activity, BathChoseActivity.class);
									activity.startActivity(mIntent);
								}
								else if(type == WASHING)
								{
									mIntent.setClass(activity, WashingChosActivity.class);
									activity.startActivity(mIntent);
								}
								else if(type == DRINK) {
									mIntent.setClass(activity, DrinkChoseActivity.class);
									mIntent.putExtra("capture_type",DRINK);
									activity.startActivity(mIntent);
								}
								else if(type == DRYER)
								{
									// Dryer, electricity and other all open the same capture
									// screen and differ only in "capture_type".
									mIntent.setClass(activity, AdminCaptureActivity.class);
									mIntent.putExtra("capture_type",DRYER);
									activity.startActivity(mIntent);
								}
								else if(type == ELECTRICITY)
								{
									mIntent.setClass(activity, AdminCaptureActivity.class);
									mIntent.putExtra("capture_type",ELECTRICITY);
									activity.startActivity(mIntent);
								}
								else if(type == OTHER)
								{
									mIntent.setClass(activity, AdminCaptureActivity.class);
									mIntent.putExtra("capture_type",OTHER);
									activity.startActivity(mIntent);
								}
								else if(type == HOUSE_BATH)
								{
									mIntent.setClass(activity, BathOrderActivity.class);
									activity.startActivity(mIntent);
								}
								else if(type == SETTING_CODE)
								{
									// PrjID 0 means no project is bound. The toast stops here, and
									// the recharge and repair branches use the same check.
									if (userResult == null || userResult.PrjID == 0) {
										Common.showToast(activity, "请先绑定项目", Gravity.CENTER);
										return;
									}

									// The password screen depends on a second request, so the
									// choice of screen is left to its callback.
									getInstance().fetchBathCode(activity,userResult);
								}
								else if(type == MY_BILL)
								{
									mIntent.setClass(activity, MyBillInfoActivity.class);
									activity.startActivity(mIntent);
								}
								else if(type == RECHAGE)
								{
									if (userResult == null || userResult.PrjID == 0) {
										Common.showToast(activity, "请先绑定项目", Gravity.CENTER);
										return;
									}

									mIntent.setClass(activity, RechageActivity.class);
									activity.startActivity(mIntent);
								}
								else if(type == CARD_BIND)
								{
									// No user record or isCard 0 leads to the scan screen; any
									// other isCard value leads to the bound-card screen.
									if (userResult == null || userResult.isCard == 0) {
										mIntent.setClass(activity, CardScanActivity.class);
									}
									else
									{
										mIntent.setClass(activity, CardBindSucessActivity.class);
									}
									activity.startActivity(mIntent);
								}
								else if(type == REPAIR)
								{
									if (userResult == null || userResult.PrjID == 0) {
										Common.showToast(activity, "请先绑定项目", Gravity.CENTER);
										return;
									}

									mIntent.setClass(activity, RepairActivity.class);
									activity.startActivity(mIntent);
								}
							} else {
								// The dialog was already dismissed before parsing, so both
								// outcomes leave it closed.
								Common.showToast(activity, mData.message,
										Gravity.CENTER);
							}

						}

						@Override
						public void onFailure(Throwable t, int errorNo, String strMsg) {
							super.onFailure(t, errorNo, strMsg);
							Toast.makeText(activity, "登录失败,请稍后重试",
									Toast.LENGTH_SHORT).show();
							if (isActivityAlive(activity))
								if (loadingDialog != null)
									loadingDialog.dismiss();
						}

					});
		} else {
			Toast.makeText(activity, "服务器连接不上,请检查你的网络",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Needs Common.BASE_URL set by an earlier login. loginCode is sent as phone and code joined by
	 * a comma, for example "tel,code".
	 */
	private void fetchBathCode(final Activity activity,UserInfo userInfo){
		HttpUrl.Builder urlBuilder = HttpUrl.parse(Common.BASE_URL+"findIsBathUseCode").newBuilder()
				.addQueryParameter("accId",String.valueOf(userInfo.AccID))
				.addQueryParameter("prjId",String.valueOf(userInfo.PrjID))
				.addQueryParameter("accNum", AppConfig.accNum)
				.addQueryParameter("loginCode",String.format("%s,%s",userInfo.TelPhone,userInfo.loginCode))
				.addQueryParameter("phoneSystem","Android")
				.addQueryParameter("version",AppConfig.version)
				.addQueryParameter("secretToken",AppConfig.secretToken);

		Request request = new Request.Builder().url(urlBuilder.build()).get().build();
		// A new client is built for each call, with 12-second connect, write and read timeouts.
		// Its hostname check hands each call on to the platform's default HttpsURLConnection
		// verifier.
		OkHttpClient okHttpClient = new OkHttpClient.Builder()
				.connectTimeout(12, TimeUnit.SECONDS)
				.writeTimeout(12, TimeUnit.SECONDS)
				.readTimeout(12, TimeUnit.SECONDS)
				.hostnameVerifier(new HostnameVerifier() {
					@Override
					public boolean verify(String hostname, SSLSession session) {
						return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
					}
				})
				.build();

		Call call = okHttpClient.newCall(request);
		// OkHttp runs these callbacks on its own threads, so every toast and screen change goes
		// through runOnUiThread.
		call.enqueue(new Callback() {
			// Used for both an I/O failure and a non-2xx reply, so the user sees the same message
			// for either.
			private void showQueryFailed() {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(activity, "查询失败,请稍后重试", Toast.LENGTH_SHORT).show();
					}
				});
			}

			@Override
			public void onFailure(Call call, IOException e) {
				showQueryFailed();
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				// The body is read on OkHttp's worker thread; only parsing, messages and screen
				// changes move to the UI thread.
				if (!response.isSuccessful()) {
					// The unread body is closed so the connection is released.
					response.close();
					showQueryFailed();
					return;
				}
				// string() reads the whole body and closes it.
				final String json = response.body().string();

				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						FindBathCodeResponse findBathCodeResponse=new Gson().fromJson(json,FindBathCodeResponse.class);

						// A null reply or missing data ends the flow with no message and nothing
						// saved.
						if(findBathCodeResponse != null && findBathCodeResponse.getData() != null){
							BathCodeInfo bathCodeInfo=new BathCodeInfo(findBathCodeResponse.getData().getBathCode(),findBathCodeResponse.getData().getIsbathpasswd(),findBathCodeResponse.getData().getStatus());
							Common.saveBathCode(activity,bathCodeInfo);

							// The bath code is saved before choosing a screen. Status "1" opens
							// the success screen, and any other status opens the setting screen.
							if(findBathCodeResponse.getData().getStatus().equals("1")){
								activity.startActivity(new Intent(activity,CodeSettingSucessActivity.class));
							}else {
								activity.startActivity(new Intent(activity,CodeSettingActivity.class));
							}
						}
					}
				});

			}
		});
	}

	/**
	 * Guards dialog handling in callbacks that can arrive after the activity is destroyed or
	 * finishing.
	 */
	private static boolean isActivityAlive(Activity activity) {
		return activity != null && !activity.isDestroyed() && !activity.isFinishing();
	}
}

/*
 * Base screen that sets up shared services for each screen in the app and offers title-bar, toast
 * and dialog helpers to subclasses. onCreate colours the status bar, records the screen in
 * ActivityStack, stores the app version in AppConfig, builds an OkHttp client and registers a
 * connectivity receiver. onDestroy undoes the registration and the stack entry. Network loss and
 * Bluetooth-disconnect prompts both reuse the one tipsDialog obtained in onCreate, so each
 * reconfigures it before showing. Subclasses must call super.onCreate before using context,
 * tipsDialog or httpClient.
 */
package com.sollator.zqxy.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sollator.zqxy.AppConfig;
import com.sollator.zqxy.R;
import com.sollator.zqxy.databean.UserInfo;
import com.sollator.zqxy.utils.ActivityStack;
import com.sollator.zqxy.utils.DialogFactory;
import com.sollator.zqxy.utils.StatusBarUtil2;
import com.sollator.zqxy.widget.DialogAnimation;
import com.sollator.zqxy.widget.LoadingDialog;
import com.sollator.zqxy.widget.LoadingDialog2;
import com.sollator.zqxy.widget.TipsDialog;

import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import okhttp3.OkHttpClient;

public class BaseActivity extends Activity {
	private LoadingDialog loadingDialog;
	protected Context context; // 上下文

	protected SharedPreferences prefs;
	protected LoadingDialog2 waitDialog;
	protected TipsDialog tipsDialog;
	protected OkHttpClient httpClient;
	protected LoadingDialog2 spareDialog;
	protected UserInfo userInfo;
	protected LinearLayout backButton;
	protected TextView logoutButton;
	/** The title bar's right-hand text (logout_btn), set by setTitleText. */
	protected TextView titleRightText;
	/**
	 * Built when the activity is constructed, but active only between registerReceiver in onCreate
	 * and unregisterReceiver in onDestroy.
	 */
	private BroadcastReceiver networkReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			boolean isOpen = false;
			ConnectivityManager connectMgr = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo activeNetInfo = connectMgr.getActiveNetworkInfo();
			// The network counts as open only when there is an active network and it reports
			// itself available; a null active network and an unavailable one are treated alike.
			if (activeNetInfo != null) {
				if (activeNetInfo.isAvailable()) {
					isOpen = true;
				} else {
					isOpen = false;
				}
			} else {
				isOpen = false;
			}

			// Only loss is reported: regaining a connection shows nothing and does not close a
			// dialog already on screen.
			if (!isOpen) {
				showNoNetworkDialog();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		StatusBarUtil2.setStatusBarColor(this, this.getResources().getColor(R.color.base_color), 0);
		context = this;
		// This one dialog object backs both the no-network and the Bluetooth prompts, so whichever
		// is shown last overwrites the other's title, message and buttons.
		tipsDialog = TipsDialog.getInstance(this);
		// Paired with ActivityStack.remove in onDestroy; a subclass that skips super.onDestroy
		// leaves this screen on the stack.
		ActivityStack.add(this);

		// 网络状况监听
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(networkReceiver, intentFilter);
		// Filled here on every screen so that request code in subclasses can send
		// AppConfig.version as a query parameter.
		AppConfig.version = AppConfig.getVersion(context);
		// 添加支持https 并超时
		httpClient = new OkHttpClient.Builder().connectTimeout(12, TimeUnit.SECONDS)
				.writeTimeout(12, TimeUnit.SECONDS).readTimeout(12, TimeUnit.SECONDS)
				.hostnameVerifier(new HostnameVerifier() {
					@Override
					public boolean verify(String s, SSLSession sslSession) {
						// Delegates to the platform's default verifier, so certificates are
						// checked against the host name as HttpsURLConnection would; all three
						// timeouts are 12 seconds.
						return HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession);
					}
				}).build();
	}

	/**
	 * 初始化标题栏信息
	 * 
	 * @param title
	 *            标题
	 */
	protected void initTitleBar(String title) {
		// Must run after setContentView with a layout containing top_btn_back, menu_title and
		// logout_btn, otherwise findViewById returns null and setOnClickListener throws.
		backButton = (LinearLayout) this.findViewById(R.id.top_btn_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView menuTitle = (TextView) this.findViewById(R.id.menu_title);
		menuTitle.setText(title);
		logoutButton = (TextView) findViewById(R.id.logout_btn);
	}

	/** initTitleBar for screens that also use the bar's right-hand text. */
	protected void setTitleText(String title) {
		initTitleBar(title);
		// Both fields now refer to the same view, so changes through either one show on the
		// logout_btn text.
		titleRightText = logoutButton;
	}

	/**
	 * 显示Toast消息
	 * 
	 * @param message
	 *            消息文本
	 */
	protected void showToast(String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	/** The network-failure toast; safe to call from OkHttp's callback threads. */
	protected void showNetworkFailureToast() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showToast("网络异常，请稍后重试");
			}
		});
	}

	/**
	 * 显示等待对话框
	 */
	protected void showWaitDialog() {
		// The first call creates the dialog through DialogFactory; later calls only reshow it, and
		// hideWaitDialog dismisses without clearing the field, so the instance is reused.
		if (waitDialog == null) {
			waitDialog = DialogFactory.getInstance().showLoadingDialog(this, "加载");
		} else if (!waitDialog.isShowing()) {
			waitDialog.show();
		}
	}

	/**
	 * 隐藏等待对话框
	 */
	protected void hideWaitDialog() {
		if (waitDialog != null && waitDialog.isShowing()) {
			waitDialog.dismiss();
		}
	}

	/**
	 * 显示带消息的等待Dialog
	 * 
	 * @param ctx
	 * @param loadingMessage
	 */
	protected void showLoadingDialog(Context ctx, String loadingMessage) {
		// The message is applied only when the dialog is created; reshowing an existing instance
		// keeps the earlier text.
		if (loadingDialog == null) {
			loadingDialog = LoadingDialog.createDialog(ctx);
			loadingDialog.setLoadingText(loadingMessage);
			loadingDialog.setCanceledOnTouchOutside(false);
			loadingDialog.show();
		} else if (!loadingDialog.isShowing()) {
			loadingDialog.show();
		}
	}

	protected void showBluetoothDisconnectDialog() {

		// Button 1 opens Bluetooth settings and then closes the prompt; button 2 only closes it.
		// Cancelable is false, so one of the two buttons must be used.
		tipsDialog.withTitle(getString(R.string.tips)).withMessage(getString(R.string.tips_bluetooth_disconnect))
				.withEffect(DialogAnimation.Fadein).withCancelable(false).withButton1Text(getString(R.string.settings))
				.setButton1Click(new View.OnClickListener() {
					public void onClick(View v) {

						openBluetoothSettings();
						tipsDialog.dismiss();

					}
				}).withButton2Text(getString(R.string.ok)).setButton2Click(new View.OnClickListener() {
					public void onClick(View v) {

						tipsDialog.dismiss();
					}
				}).show();

	}

	protected void openBluetoothSettings() {
		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
		// NEW_TASK is set on the intent; if no settings screen can handle the action, the
		// exception is printed and nothing else happens.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 显示默认等待Dialog
	 * 
	 * @param ctx
	 */
	protected void showDefaultLoadingDialog(Context ctx) {
		showLoadingDialog(ctx, getString(R.string.loading));
	}

	/**
	 * 隐藏等待Dialog
	 */
	protected void dismissLoadingDialog() {
		// Clearing the field makes the next showLoadingDialog build a new dialog, which is how a
		// new message gets applied.
		if (null != loadingDialog && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}

	@Override
	protected void onDestroy() {
		try {
			// Wrapped in try because unregisterReceiver throws if the receiver is not registered;
			// any exception is ignored so the stack cleanup and super.onDestroy below still run.
			if (null != tipsDialog && tipsDialog.isShowing()) {
				tipsDialog.dismiss();
			}
			this.unregisterReceiver(networkReceiver);
		} catch (Exception e) {
		}
		ActivityStack.remove(this);
		super.onDestroy();
	}

	private void showNoNetworkDialog() {

		// Closes any prompt already on screen, including the Bluetooth one, before the shared
		// dialog is reconfigured.
		if (null != tipsDialog && tipsDialog.isShowing())
			tipsDialog.dismiss();

		tipsDialog.withTitle(getString(R.string.tips)).withMessage(getString(R.string.no_network))
				.withEffect(DialogAnimation.Fadein).withCancelable(false).withButton2Text(getString(R.string.i_known))
				.setButton2Click(new View.OnClickListener() {
					public void onClick(View v) {

						tipsDialog.dismiss();
					}
				}).show();

	}

}

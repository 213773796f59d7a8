/*
 * Runs one device session as a small state machine. The int state, set only through show(),
 * decides what a tap on the state image does. The meter's answers arrive as WaterCodeListener
 * callbacks after messageHandler passes each Bluetooth read to AnalyTools, and those callbacks
 * move the state on. Values the meter reports, such as its random number, protocol and the
 * collected record, are kept in fields because later server requests and the acknowledgement step
 * need them. The protected hooks (screenTitle, onOwnUse, onRateWritten, onRecordTaken, modelName
 * and requestRate's mode) can be overridden without touching the callback chain.
 */
package com.sollator.zqxy.ui;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.example.jooronjar.BluetoothService;
import com.example.jooronjar.utils.AnalyTools;
import com.example.jooronjar.utils.CMDUtils;
import com.example.jooronjar.utils.DigitalTrans;
import com.example.jooronjar.utils.WaterCodeListener;
import com.google.gson.Gson;
import com.sollator.zqxy.AppConfig;
import com.sollator.zqxy.R;
import com.sollator.zqxy.common.Common;
import com.sollator.zqxy.databean.DeviceInfo;
import com.sollator.zqxy.databean.UserInfo;
import com.sollator.zqxy.response.DownFateEntity;
import com.sollator.zqxy.response.PublicGetData;
import com.sollator.zqxy.utils.DialogFactory;
import com.sollator.zqxy.utils.ResponseDecryptor;
import com.sollator.zqxy.utils.SignUtils;
import com.sollator.zqxy.widget.DialogAnimation;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

/**
 * A bath or drinking-water meter over Bluetooth ("DeviceInfo"), the water counterpart of
 * EleUsingActivity. Connect, query the meter; a free meter starts on a tap: the rate from the
 * server (downRate_dryer, consumeMothe 1, xfMothe 0) is written to it. A second tap ends the use:
 * the meter's record is collected and acknowledged, saved to the server (savexf, the metered money)
 * and shown on EleConsumeActivity. WashingActivity changes the parts that differ for a washer.
 */
public class Bath2Activity extends BaseActivity implements WaterCodeListener {
	/**
	 * Only UNCONNECTED, BUSY, READY and IN_USE have a tap action in onStateTapped. A tap during
	 * CONNECTING or SETTLING sends nothing while a connection, request or collection is in flight;
	 * the spinner shows in just these two states.
	 */
	protected static final int UNCONNECTED = 0, CONNECTING = 1, READY = 2, IN_USE = 3, BUSY = 4, SETTLING = 5;

	protected DeviceInfo deviceInfo;
	/**
	 * Starting at UNCONNECTED means a tap before any device answer retries the connection.
	 */
	protected int state = UNCONNECTED;
	protected BluetoothService bluetoothService;
	protected BluetoothAdapter bluetoothAdapter;
	protected TextView stateText, billText, remainText;
	protected ImageView stateImage;
	protected ProgressBar progressBar;
	/**
	 * Set only when a rate reply succeeds. saveConsume takes ConsumeDT from here in preference to
	 * recordTime.
	 */
	protected DownFateEntity downFate;
	/**
	 * Comes from the latest device query and is sent hex-encoded with the rate request; it stays
	 * null, and is sent as an empty string, until a query has answered.
	 */
	private byte[] randomNumber;
	private String protocolType;
	/**
	 * recordTime, recordMoney and recordAccId hold the last record collected from the meter. They
	 * bridge caijishujuOnback and fanhuicunchuOnback, which acts on them only after the device
	 * confirms.
	 */
	private String recordTime;
	private int recordMoney, recordAccId;

	/**
	 * Bound to the main looper, so show() and every view update below run on the UI thread,
	 * whichever thread posts the message.
	 */
	private final Handler messageHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == BluetoothService.MESSAGE_READ) {
				// Raw bytes go to AnalyTools; this activity is registered with it as the
				// WaterCodeListener in onCreate and onResume.
				AnalyTools.analyWaterDatas((byte[]) msg.obj);
			} else if (msg.what == BluetoothService.MESSAGE_STATE) {
				switch (msg.arg1) {
					case BluetoothService.STATE_CONNECTING:
						show(CONNECTING, getString(R.string.zqxy_connecting));
						break;
					case BluetoothService.STATE_CONNECTED:
						// A link alone does not make the meter usable: the device is queried, and
						// the state changes only when a listener callback calls show().
						CMDUtils.chaxueshebei(bluetoothService, true);
						break;
					// Any other service state, including a dropped link, counts as a failed
					// connection, so the next tap calls connect() again.
					default:
						show(UNCONNECTED, getString(R.string.zqxy_connect_failed));
						break;
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zqxy_activity_device_using);
		prefs = getSharedPreferences("adminInfo", Context.MODE_PRIVATE);
		userInfo = Common.getUserInfo(prefs);
		// The extras must hold a DeviceInfo under "DeviceInfo"; with no extras, getExtras()
		// returns null and this line throws.
		deviceInfo = (DeviceInfo) getIntent().getExtras().getSerializable("DeviceInfo");
		initTitleBar(screenTitle());
		stateText = findViewById(R.id.device_connect_state_txt);
		stateImage = findViewById(R.id.device_state_img);
		progressBar = findViewById(R.id.progressbar);
		billText = findViewById(R.id.monney_bill);
		remainText = findViewById(R.id.monney_remain);
		((TextView) findViewById(R.id.project_name_txt)).setText(deviceInfo.PrjName);
		((TextView) findViewById(R.id.device_name_txt)).setText(deviceInfo.DevName);
		// The bill shows zero until a record is collected from the meter.
		billText.setText(Common.getShowMonty(0, getString(R.string.yuan1)));
		showBalance();
		stateImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onStateTapped();
			}
		});
		// The Bluetooth service is a shared instance, so its handler and the AnalyTools listener
		// are pointed at this activity here and again in onResume, in case another screen has
		// since taken them over.
		bluetoothService = BluetoothService.sharedManager();
		bluetoothService.setHandlerContext(messageHandler);
		AnalyTools.setWaterCodeLisnter(this);
		// The connection starts at once; the first state change comes from the handler.
		connect();
	}

	@Override
	protected void onResume() {
		super.onResume();
		bluetoothService.setHandlerContext(messageHandler);
		AnalyTools.setWaterCodeLisnter(this);
	}

	@Override
	protected void onDestroy() {
		// Pending messages are dropped first so none reaches a destroyed activity; the link is
		// stopped only if it is up or still being made.
		messageHandler.removeCallbacksAndMessages(null);
		if (bluetoothService.getState() == BluetoothService.STATE_CONNECTED
				|| bluetoothService.getState() == BluetoothService.STATE_CONNECTING) bluetoothService.stop();
		super.onDestroy();
	}

	protected String screenTitle() {
		// Device subtype 5 gets the drinking-water title; every other value gets the bath title.
		return deviceInfo.getDsbtypeid() == 5 ? "饮水" : "洗澡";
	}

	protected void connect() {
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// A null adapter (no Bluetooth hardware) and a disabled one are handled alike. The state
		// falls back to UNCONNECTED, so a tap after Bluetooth is on retries.
		if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
			show(UNCONNECTED, getString(R.string.zqxy_bluetooth_off));
			showBluetoothDisconnectDialog();
			return;
		}
		// A MAC with colons is only upper-cased; one without goes through Common.getMacMode.
		// getRemoteDevice throws IllegalArgumentException unless the address is upper-case and
		// colon-separated.
		String mac = deviceInfo.devMac.contains(":") ? deviceInfo.devMac.toUpperCase() : Common.getMacMode(deviceInfo.devMac);
		bluetoothService.connect(bluetoothAdapter.getRemoteDevice(mac));
	}

	protected void show(int newState, String text) {
		// Every state change goes through here, which keeps the stored state and the visible text
		// and spinner in step.
		state = newState;
		stateText.setText(text);
		progressBar.setVisibility(newState == CONNECTING || newState == SETTLING ? View.VISIBLE : View.GONE);
	}

	protected void showBalance() {
		if (userInfo != null) {
			// The balance shown is both purses added, e.g. AccMoney 1500 and GivenAccMoney 500
			// give 2000 before Common.getShowMonty formats it.
			remainText.setText(Common.getShowMonty(userInfo.AccMoney + userInfo.GivenAccMoney, getString(R.string.yuan1)));
		}
	}

	protected void onStateTapped() {
		switch (state) {
			case UNCONNECTED:
			// BUSY reconnects just as UNCONNECTED does, so tapping a busy meter queries it again.
			case BUSY:
				connect();
				break;
			case READY:
				// Mode 0 asks for the meter rate; requestRate itself moves the state to SETTLING.
				requestRate(0);
				break;
			case IN_USE:
				// Ending a use starts collecting the record. The session closes only after the
				// meter acknowledges the echoed record in fanhuicunchuOnback.
				show(SETTLING, getString(R.string.zqxy_settling));
				CMDUtils.caijishuju(bluetoothService, true);
				break;
		}
	}

	// ---- the meter's answers

	@Override
	public void chaxueNewshebeiOnback(boolean isOnLine, int use_state, int DevID, int prjId, int AccID,
									  byte[] sessionKey, byte[] randomNumber, int subUseState, int deviceState,
									  int devMun, int remain_time, String protocol) {
		// An offline answer stores nothing, so the previous randomNumber and protocol stay in
		// place.
		if (!isOnLine) {
			show(UNCONNECTED, getString(R.string.zqxy_connect_failed));
			return;
		}
		// Both are kept for requestRate, which sends them to the server with the rate request.
		this.randomNumber = randomNumber;
		this.protocolType = protocol;
		// A user in group 2 may only use devices of their own project: a meter reporting another
		// prjId is disconnected. Users in other groups skip this check.
		if (userInfo.GroupID == 2 && prjId != userInfo.PrjID) {
			bluetoothService.stop();
			show(UNCONNECTED, getString(R.string.zqxy_unconnected));
			showMessage(getString(R.string.zqxy_other_project));
			return;
		}
		// use_state 0 means free, and 1 means running for AccID. With 3, the record is collected
		// at once, as an end tap would do. Any other value is shown as busy.
		switch (use_state) {
			case 0:
				show(READY, getString(R.string.zqxy_start_use));
				break;
			case 1:
				// Only the account that started the meter can end it here; a meter run by someone
				// else is shown as busy.
				if (AccID == userInfo.AccID) {
					onOwnUse(remain_time);
				} else {
					show(BUSY, getString(R.string.zqxy_device_busy));
					showMessage(getString(R.string.zqxy_device_busy));
				}
				break;
			case 3:
				show(SETTLING, getString(R.string.zqxy_settling));
				CMDUtils.caijishuju(bluetoothService, true);
				break;
			default:
				show(BUSY, getString(R.string.zqxy_device_busy));
				showMessage(getString(R.string.zqxy_device_busy));
				break;
		}
	}

	/** The meter is running for this user. */
	protected void onOwnUse(int remainSeconds) {
		// remainSeconds is not used at this level.
		show(IN_USE, getString(R.string.zqxy_in_use_tap_end));
	}

	@Override
	public void xiafafeilvOnback(boolean isSuccess) {
		// Even after a refused rate the server is told, with 0 money and the ConsumeDT of the rate
		// reply. The screen then returns to READY.
		if (isSuccess) {
			onRateWritten();
		} else {
			saveConsume(0);
			show(READY, getString(R.string.zqxy_start_use));
			showMessage(getString(R.string.zqxy_use_failed));
		}
	}

	/** The meter took the rate and runs. */
	protected void onRateWritten() {
		show(IN_USE, getString(R.string.zqxy_in_use_tap_end));
	}

	@Override
	public void jieshufeilvOnback(boolean isSuccess, int perMoney) {
		// isSuccess and perMoney are not read: any end-of-rate answer leads straight to collecting
		// the record.
		show(SETTLING, getString(R.string.zqxy_settling));
		CMDUtils.caijishuju(bluetoothService, true);
	}

	@Override
	public void stopDeal(boolean isSuccess) {
		// On failure the device is queried again, so its real state decides the screen.
		if (isSuccess) {
			show(SETTLING, getString(R.string.zqxy_settling));
			CMDUtils.caijishuju(bluetoothService, true);
		} else {
			CMDUtils.chaxueshebei(bluetoothService, true);
		}
	}

	@Override
	public void caijishujuOnback(boolean isOnLine, String timeText, int perMoney, int modelID, int AccID, String devMac,
								 int PrjID, String perMoneyStr, String protocol, String dqGate, String cookie) {
		// An offline collection re-queries the device instead of settling; the state stays
		// SETTLING until that answer arrives.
		if (!isOnLine) {
			CMDUtils.chaxueshebei(bluetoothService, true);
			return;
		}
		// The record is stored before it is echoed, because fanhuicunchuOnback needs these values
		// and does not receive them itself.
		recordTime = timeText;
		recordMoney = perMoney;
		recordAccId = AccID;
		try {
			// The record is sent back to the meter as an acknowledgement. If building it throws
			// IOException, the device is queried again instead.
			CMDUtils.fanhuicunchu(bluetoothService, true, timeText, perMoney, modelID, AccID, PrjID);
		} catch (IOException e) {
			CMDUtils.chaxueshebei(bluetoothService, true);
		}
	}

	@Override
	public void fanhuicunchuOnback(boolean isOnLine) {
		if (!isOnLine) {
			CMDUtils.chaxueshebei(bluetoothService, true);
			return;
		}
		// A record from another account is acknowledged but neither saved nor shown; the screen
		// just returns to READY.
		if (recordAccId != userInfo.AccID) {
			show(READY, getString(R.string.zqxy_start_use));
			return;
		}
		// The money is saved and the balance reload started before finish(). Both calls are
		// asynchronous and keep running after this screen closes.
		onRecordTaken(recordMoney);
		refreshAccountInfo();
		Intent intent = new Intent(this, EleConsumeActivity.class);
		intent.putExtra("time", recordTime);
		// The metered amount is passed as the decimal string of the raw int, e.g. 2500 becomes
		// "2500".
		intent.putExtra("ykmonney", String.valueOf(recordMoney));
		intent.putExtra("modelString", modelName());
		startActivity(intent);
		finish();
	}

	/** The user's record was taken off the meter: a metered use is paid now. */
	protected void onRecordTaken(int money) {
		// The bill is updated first, then the same amount goes to savexf.
		billText.setText(Common.getShowMonty(money, getString(R.string.yuan1)));
		saveConsume(money);
	}

	/** The mode shown on the consume screen (none for a meter). */
	protected String modelName() {
		// For a meter, the "modelString" extra therefore carries null.
		return null;
	}

	@Override
	public void startDeal(boolean isOnLine) {
	}

	// ---- the server

	/** Asks for the rate of this use (mode 0 for a meter) and writes it to the device. */
	protected void requestRate(int mode) {
		// Without a network, a dialog is shown and the state is left unchanged, so a later tap can
		// retry.
		if (!Common.isNetWorkConnected(this)) {
			Common.showNoNetworkDailog(tipsDialog, this);
			return;
		}
		// SETTLING makes onStateTapped ignore further taps while the rate is fetched; only the
		// text says connecting.
		show(SETTLING, getString(R.string.zqxy_connecting));
		// SignUtils.getSignature is given only these six entries; the form below sends more fields
		// beside them.
		Map<String, String> map = new HashMap<>();
		map.put("AccID", userInfo.AccID + "");
		map.put("DevID", deviceInfo.DevID + "");
		map.put("GroupID", userInfo.GroupID + "");
		map.put("PrjID", deviceInfo.PrjID + "");
		map.put("consumeMothe", "1");
		map.put("xfMothe", mode + "");
		FormBody body = new FormBody.Builder()
				.add("PrjID", deviceInfo.PrjID + "")
				.add("AccID", userInfo.AccID + "")
				.add("GroupID", userInfo.GroupID + "")
				.add("DevID", deviceInfo.DevID + "")
				.add("consumeMothe", "1")
				.add("DevMac", deviceInfo.devMac.replace(":", ""))
				.add("randomNumber", randomNumber == null ? "" : DigitalTrans.bytesToHexString(randomNumber))
				.add("signature", SignUtils.getSignature(map))
				.add("protocolType", protocolType + "")
				.add("devType", deviceInfo.DevTypeID + "")
				.add("xfMothe", mode + "")
				.add("accNum", AppConfig.accNum)
				.add("loginCode", userInfo.TelPhone + "," + userInfo.loginCode)
				.add("phoneSystem", "Android")
				.add("version", AppConfig.version)
				.add("secretToken", AppConfig.secretToken)
				.build();
		// The request is asynchronous; both outcomes are moved onto the UI thread before any view
		// is touched.
		httpClient.newCall(new Request.Builder().url(Common.BASE_URL + "downRate_dryer").post(body).build()).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				// A network failure returns to READY, so the user can tap again.
				runOnUiThread(new Runnable() {
					public void run() {
						show(READY, getString(R.string.zqxy_start_use));
						showMessage(getString(R.string.server_error));
					}
				});
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				// The body is decrypted before parsing. A decrypt failure becomes an empty string,
				// which onRateReply passes to DialogFactory.isValidResponse like any other reply.
				String text = response.body().string();
				try {
					text = ResponseDecryptor.decrypt(text);
				} catch (Exception e) {
					text = "";
				}
				final String json = text;
				runOnUiThread(new Runnable() {
					public void run() {
						onRateReply(json);
					}
				});
			}
		});
	}

	private void onRateReply(String json) {
		// Gson runs only on text that DialogFactory.isValidResponse accepts; otherwise reply is
		// null and the screen returns to READY with a server error.
		DownFateEntity reply = DialogFactory.isValidResponse(json) ? new Gson().fromJson(json, DownFateEntity.class) : null;
		if (reply == null) {
			show(READY, getString(R.string.zqxy_start_use));
			showMessage(getString(R.string.server_error));
			return;
		}
		// On "0" the reply is kept for saveConsume, and its downData frame is written to the
		// meter. The state stays SETTLING until a meter callback changes it.
		if ("0".equals(reply.getError_code())) {
			downFate = reply;
			CMDUtils.downFateToDev(bluetoothService, reply.getData().getDownData());
		} else if ("7".equals(reply.getError_code())) {
			// "7" means the login has expired, so the user is logged out with the server's
			// message.
			Common.logout(this, prefs, tipsDialog, reply.getMessage());
		} else {
			show(READY, getString(R.string.zqxy_start_use));
			// "6" gets the low-balance tip; any other code shows the server's own message.
			showMessage("6".equals(reply.getError_code()) ? getString(R.string.yuebuzu_tips) : reply.getMessage());
		}
	}

	/** Records this use's money (1/1000 yuan) with the server; the reply is not read. */
	protected void saveConsume(int upMoney) {
		// ConsumeDT comes from the rate reply when one succeeded on this screen, and otherwise
		// from the collected record's time. If neither is set, concatenation gives "null".
		String consumeDT = downFate != null ? downFate.getData().getConsumeDT() : recordTime + "";
		// PerMoney and UpMoney carry the same value, e.g. upMoney 2500 sends both as "2500".
		String perMoney = upMoney + "";
		Map<String, String> map = new HashMap<>();
		map.put("AccID", userInfo.AccID + "");
		map.put("ConsumeDT", consumeDT);
		map.put("PerMoney", perMoney);
		map.put("UpMoney", upMoney + "");
		FormBody body = new FormBody.Builder()
				.add("PrjID", userInfo.PrjID + "")
				.add("AccID", userInfo.AccID + "")
				.add("DevID", deviceInfo.DevID + "")
				.add("GroupID", userInfo.GroupID + "")
				.add("UpMoney", upMoney + "")
				.add("PerMoney", perMoney)
				.add("ConsumeDT", consumeDT)
				.add("devType", deviceInfo.getDsbtypeid() + "")
				.add("loginCode", userInfo.TelPhone + "," + userInfo.loginCode)
				.add("phoneSystem", "Android")
				.add("version", AppConfig.version)
				.add("signature", SignUtils.getSignature(map))
				.add("secretToken", AppConfig.secretToken)
				.build();
		// Failures are ignored and the reply is never parsed.
		httpClient.newCall(new Request.Builder().url(Common.BASE_URL + "savexf").post(body).build()).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				// The unread body is closed so OkHttp can release the connection.
				response.close();
			}
		});
	}

	/** Reloads the balance (accountInfo) and keeps the new user record. */
	protected void refreshAccountInfo() {
		FormBody body = new FormBody.Builder()
				.add("PrjID", userInfo.PrjID + "")
				.add("WXID", "0")
				.add("TelPhone", userInfo.TelPhone + "")
				.add("isOpUser", userInfo.GroupID == 1 ? "1" : "0")
				.add("loginCode", userInfo.TelPhone + "," + userInfo.loginCode)
				.add("phoneSystem", "Android")
				.add("version", AppConfig.version)
				.add("secretToken", AppConfig.secretToken)
				.build();
		// Captured now so the saved record keeps the login code this screen used, whatever the
		// reply holds.
		final String loginCode = userInfo.loginCode;
		httpClient.newCall(new Request.Builder().url(Common.BASE_URL + "accountInfo").post(body).build()).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				String text = response.body().string();
				// This runs on OkHttp's thread and touches no views; an invalid reply is dropped
				// silently.
				if (!DialogFactory.isValidResponse(text)) return;
				PublicGetData data = new Gson().fromJson(text, PublicGetData.class);
				// The stored user record is replaced only on "0"; any other code leaves it
				// unchanged.
				if ("0".equals(data.error_code)) {
					UserInfo fresh = new Gson().fromJson(data.data, UserInfo.class);
					fresh.loginCode = loginCode;
					Common.saveUserInfo(Bath2Activity.this, fresh);
				}
			}
		});
	}

	protected void showMessage(String message) {
		// Without a tipsDialog the message is dropped.
		if (tipsDialog == null) return;
		tipsDialog.withTitle(getString(R.string.tips)).withMessage(message).withEffect(DialogAnimation.Fadein)
				.setCancelableOnTouchOutside(false).withButton2Text(getString(R.string.i_known))
				.setButton2Click(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						tipsDialog.dismiss();
					}
				}).show();
	}
}

/*
 * Searches for nearby Bluetooth devices and asks the server which of them are meters of the
 * requested kind (captureType), then lets the user open one. onCreate registers searchReceiver and
 * starts the first search. startSearch clears the lists and restarts discovery, the receiver
 * collects addresses, and the finished broadcast triggers onSearchFinished. That method sends the
 * addresses to deviceInfo and keeps the records whose type id equals captureType. A row's link
 * message reaches onLink through linkHandler, and a user without a project passes through
 * bindProject before openDevice saves the device and opens its screen.
 */
package com.sollator.zqxy.ui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.sollator.zqxy.AppConfig;
import com.sollator.zqxy.R;
import com.sollator.zqxy.adapter.DeviceAdapter;
import com.sollator.zqxy.common.Common;
import com.sollator.zqxy.databean.DeviceInfo;
import com.sollator.zqxy.databean.UserInfo;
import com.sollator.zqxy.response.PublicArrayData;
import com.sollator.zqxy.response.PublicGetData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Lists the meters of one kind near the phone ("capture_type": 4 bath, 5 drinking water, 6
 * washer): a Bluetooth search, then the devices server's record of each address found
 * (deviceInfo, deviceMac_List joined with ','). "连接" opens the device; a user without a project
 * is first bound to the device's project (bingding).
 */
public class SearchBratheDeviceActivity extends BaseActivity {
	protected int captureType;
	protected BluetoothAdapter bluetoothAdapter;
	protected TextView stateText;
	protected DeviceAdapter deviceAdapter;
	/**
	 * The same list object is handed to DeviceAdapter. It is refilled from each server reply and
	 * holds only records whose type id matches captureType.
	 */
	protected final ArrayList<DeviceInfo> devices = new ArrayList<>();
	/** The addresses of the Bluetooth devices found, upper case with colons. */
	protected final ArrayList<String> foundMacs = new ArrayList<>();
	/**
	 * Filled in step with foundMacs, so index i names the device at foundMacs index i; the name
	 * can be null for a device that reports none.
	 */
	protected final ArrayList<String> foundNames = new ArrayList<>();
	/**
	 * Set only after registerReceiver succeeds, so onDestroy unregisters only a receiver that was
	 * actually registered.
	 */
	private boolean receiverRegistered;
	/** Set when a new search cancels a running one, whose finished broadcast is then passed over. */
	private boolean skipCancelFinish;

	/**
	 * Bound to the main looper so onLink runs on the UI thread. A message with what 999 is taken
	 * to carry a DeviceInfo in obj; any other code is ignored.
	 */
	private final Handler linkHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 999) onLink((DeviceInfo) msg.obj);
		}
	};

	private final BroadcastReceiver searchReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Discovery can report one device several times, so addresses are compared
				// upper-cased: "aa:bb:cc:dd:ee:ff" and "AA:BB:CC:DD:EE:FF" count once.
				if (device != null && !foundMacs.contains(device.getAddress().toUpperCase())) {
					foundMacs.add(device.getAddress().toUpperCase());
					foundNames.add(device.getName());
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
				// startSearch cancels a running discovery, and that cancel also sends a finished
				// broadcast. Without this skip, the broadcast would run onSearchFinished on the
				// freshly cleared lists and report that nothing was found while the new search is
				// still running.
				if (skipCancelFinish) {
					skipCancelFinish = false;
					return;
				}
				onSearchFinished();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zqxy_activity_search_device);
		// An intent without the extra is treated as type 4.
		captureType = getIntent().getIntExtra("capture_type", 4);
		initTitleBar(getString(R.string.zqxy_search_title, screenTitle()));
		// prefs and userInfo are fields shared with BaseActivity; onSearchFinished and bindProject
		// read the project and login code from userInfo.
		prefs = getSharedPreferences("adminInfo", Context.MODE_PRIVATE);
		userInfo = Common.getUserInfo(prefs);
		stateText = findViewById(R.id.search_device_state);
		ListView listView = findViewById(R.id.search_device_list);
		// linkHandler is passed so a row's button can post the link message back to this screen.
		deviceAdapter = new DeviceAdapter(this, devices, linkHandler);
		listView.setAdapter(deviceAdapter);
		findViewById(R.id.search_device_again).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startSearch();
			}
		});
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		registerReceiver(searchReceiver, filter);
		receiverRegistered = true;
		// Runs after the receiver is registered, so no found or finished broadcast of the first
		// search is missed.
		startSearch();
	}

	@Override
	protected void onDestroy() {
		// Discovery belongs to the adapter, not the screen, so it is cancelled here or it would
		// run on after the screen closes.
		if (bluetoothAdapter != null) bluetoothAdapter.cancelDiscovery();
		if (receiverRegistered) unregisterReceiver(searchReceiver);
		super.onDestroy();
	}

	/**
	 * Any type other than 5 or 6, including the default 4, gets the 水表 title.
	 */
	protected String screenTitle() {
		switch (captureType) {
			case 5:
				return "饮水机";
			case 6:
				return "洗衣机";
			default:
				return "水表";
		}
	}

	protected void startSearch() {
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// A null adapter means the phone has no Bluetooth. In both cases the lists are left as
		// they were and no discovery starts.
		if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
			stateText.setText(R.string.zqxy_bluetooth_off);
			showBluetoothDisconnectDialog();
			return;
		}
		foundMacs.clear();
		foundNames.clear();
		devices.clear();
		// The emptied list is shown while the new search runs.
		deviceAdapter.updateDevices(devices);
		stateText.setText(R.string.zqxy_searching);
		// Read before cancelDiscovery. It is true only if a search was running, so only that
		// cancelled run's finished broadcast is skipped, never the new one's.
		skipCancelFinish = bluetoothAdapter.isDiscovering();
		bluetoothAdapter.cancelDiscovery();
		bluetoothAdapter.startDiscovery();
	}

	/** The search ended: asks the server which of the addresses are meters of this kind. */
	protected void onSearchFinished() {
		// No addresses means no request is sent.
		if (foundMacs.isEmpty()) {
			stateText.setText(R.string.zqxy_search_none);
			return;
		}
		// The addresses go as one comma-joined value, e.g. "AA:BB:CC:DD:EE:01,AA:BB:CC:DD:EE:02".
		// loginCode is sent as phone + "," + code.
		HttpUrl.Builder url = HttpUrl.parse(Common.BASE_URL + "deviceInfo").newBuilder()
				.addQueryParameter("deviceID_List", "0")
				.addQueryParameter("PrjID", String.valueOf(userInfo.PrjID))
				.addQueryParameter("deviceMac_List", TextUtils.join(",", foundMacs))
				.addQueryParameter("loginCode", userInfo.TelPhone + "," + userInfo.loginCode)
				.addQueryParameter("phoneSystem", "Android")
				.addQueryParameter("version", AppConfig.version)
				.addQueryParameter("secretToken", AppConfig.secretToken);
		// OkHttp runs these callbacks on a background thread, so every view or list change is
		// posted with runOnUiThread.
		httpClient.newCall(new Request.Builder().url(url.build()).get().build()).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				runOnUiThread(new Runnable() {
					public void run() {
						stateText.setText(R.string.server_error);
					}
				});
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				// The body is read on the callback thread before posting, because a response body
				// can be read only once.
				final String body = response.body().string();
				runOnUiThread(new Runnable() {
					public void run() {
						List<DeviceInfo> list = null;
						try {
							PublicArrayData data = new Gson().fromJson(body, PublicArrayData.class);
							// error_code "0" is success. "7" logs the user out, and any other code
							// leaves list null, so the screen shows none found.
							if (data != null && "0".equals(data.error_code)) {
								list = new Gson().fromJson(data.data, new TypeToken<ArrayList<DeviceInfo>>() {
								}.getType());
							} else if (data != null && "7".equals(data.error_code)) {
								Common.logout(SearchBratheDeviceActivity.this, prefs, tipsDialog, data.message);
							}
						} catch (JsonParseException e) {
							// On a parse error the list is not rebuilt; only the server error text
							// is shown.
							stateText.setText(R.string.server_error);
							return;
						}
						devices.clear();
						if (list != null) {
							for (DeviceInfo d : list) {
								// Filters by type, e.g. with captureType 6 a returned record of
								// type 4 is dropped; null entries are skipped too.
								if (d != null && d.getDsbtypeid() == captureType) devices.add(d);
							}
						}
						showDevices();
					}
				});
			}
		});
	}

	protected void showDevices() {
		deviceAdapter.updateDevices(devices);
		// The found text is formatted with the count, e.g. 3 records give the found string filled
		// with 3.
		stateText.setText(devices.isEmpty() ? getString(R.string.zqxy_search_none)
				: getString(R.string.zqxy_search_found, devices.size()));
	}

	/** "连接" on a row. */
	protected void onLink(DeviceInfo device) {
		// A PrjID of 0 marks a user without a project, who must be bound before opening a device.
		if (userInfo.PrjID == 0) {
			bindProject(device);
		} else {
			openDevice(device);
		}
	}

	/** Binds the user to the device's project, keeps the new user record and opens the device. */
	private void bindProject(final DeviceInfo device) {
		// The project comes from the chosen device, not from the user, because the user has none
		// yet.
		FormBody body = new FormBody.Builder()
				.add("TelPhone", "" + userInfo.TelPhone)
				.add("PrjID", device.PrjID + "")
				.add("WXID", "0")
				.add("accNum", AppConfig.accNum)
				.add("loginCode", userInfo.TelPhone + "," + userInfo.loginCode)
				.add("phoneSystem", "Android")
				.add("version", AppConfig.version)
				.add("secretToken", AppConfig.secretToken)
				.build();
		httpClient.newCall(new Request.Builder().url(Common.BASE_URL + "bingding").post(body).build()).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				runOnUiThread(new Runnable() {
					public void run() {
						Common.showToast(SearchBratheDeviceActivity.this, R.string.bind_fail, Gravity.CENTER);
					}
				});
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				final String body = response.body().string();
				runOnUiThread(new Runnable() {
					public void run() {
						PublicGetData data;
						UserInfo bound = null;
						try {
							data = new Gson().fromJson(body, PublicGetData.class);
							// A user record is parsed only when error_code is "0"; otherwise bound
							// stays null and the branches below choose between logout and a toast.
							if (data != null && "0".equals(data.error_code)) {
								bound = new Gson().fromJson(data.data, UserInfo.class);
							}
						} catch (JsonParseException e) {
							data = null;
						}
						if (bound != null) {
							// The session's loginCode is carried onto the new record before it is
							// saved, so later requests keep sending the same login code.
							bound.loginCode = userInfo.loginCode;
							Common.saveUserInfo(SearchBratheDeviceActivity.this, bound);
							userInfo = bound;
							// userInfo is replaced before openDevice, so the rest of this screen
							// works with the bound project.
							openDevice(device);
						} else if (data != null && "7".equals(data.error_code)) {
							Common.logout(SearchBratheDeviceActivity.this, prefs, tipsDialog, data.message);
						} else {
							// A network success with a parse error, a null reply or an error code
							// other than 0 and 7 all end here.
							Common.showToast(SearchBratheDeviceActivity.this, R.string.bind_fail, Gravity.CENTER);
						}
					}
				});
			}
		});
	}

	/** Keeps the device as the user's meter of this kind and opens its screen. */
	protected void openDevice(DeviceInfo device) {
		// An address without colons is passed through Common.getMacMode before the device is
		// stored; one that already has colons is kept as is.
		if (device.devMac != null && !device.devMac.contains(":")) {
			device.setDevMac(Common.getMacMode(device.devMac));
		}
		// The key picks the user's saved device of this kind: 5 gives user_drink, 6 user_washing,
		// any other user_brathe. The phone is appended, so each user has their own entry.
		String key = captureType == 5 ? "user_drink" : captureType == 6 ? "user_washing" : "user_brathe";
		String json = new Gson().toJson(device);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key + Common.getUserPhone(prefs), json);
		// The same JSON is also stored as the last device used.
		editor.putString("last_use_device" + Common.getUserPhone(prefs), json);
		// commit writes synchronously, so both entries are on disk before the next screen starts.
		editor.commit();
		Bundle bundle = new Bundle();
		bundle.putSerializable("DeviceInfo", device);
		// Type 6 opens WashingActivity and every other type Bath2Activity. finish removes the
		// search screen, so Back does not return to it.
		startActivity(new Intent(this, captureType == 6 ? WashingActivity.class : Bath2Activity.class).putExtras(bundle));
		finish();
	}
}

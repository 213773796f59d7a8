/*
 * Entry screen for the user's washer, built on the bath chooser layout. onCreate reads the washer
 * JSON saved under "user_washing" plus the phone and shows either the unbound layout or the bound
 * one with its project and description. Scan and search entries open AdminCaptureActivity or
 * SearchBratheDeviceActivity with capture_type 6. Tapping the device image with a washer saved
 * calls openWasher. That method fetches the washer's current record by MAC, saves it again under
 * both keys, opens WashingActivity and closes this screen.
 */
package com.sollator.zqxy.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sollator.zqxy.AppConfig;
import com.sollator.zqxy.R;
import com.sollator.zqxy.common.Common;
import com.sollator.zqxy.databean.DeviceInfo;
import com.sollator.zqxy.response.PublicArrayData;
import com.sollator.zqxy.ui.admin.AdminCaptureActivity;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The washer entry, built like DrinkChoseActivity on the bath chooser layout: the user's washer
 * ("user_washing" + phone, kept by the scan and search screens) or the search and scan entries
 * (capture_type 6). A tap on the washer looks it up again and opens WashingActivity.
 */
public class WashingChosActivity extends BaseActivity {
	/**
	 * Null when no washer is saved; openWasher is reachable only when this is non-null.
	 */
	private DeviceInfo washer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bath_chose);
		initTitleBar("洗衣");
		prefs = getSharedPreferences("adminInfo", MODE_PRIVATE);
		userInfo = Common.getUserInfo(prefs);
		// Nothing saved under the user's key leaves washer null.
		String saved = prefs.getString("user_washing" + Common.getUserPhone(prefs), "");
		washer = TextUtils.isEmpty(saved) ? null : new Gson().fromJson(saved, DeviceInfo.class);
		// Exactly one of the two layouts is visible, chosen by whether a washer is saved.
		findViewById(R.id.layout_unbind).setVisibility(washer == null ? View.VISIBLE : View.GONE);
		findViewById(R.id.layout_binded).setVisibility(washer == null ? View.GONE : View.VISIBLE);
		if (washer == null) {
			findViewById(R.id.layout_root).setBackgroundResource(R.mipmap.chenjing_bg);
		} else {
			((TextView) findViewById(R.id.project_name)).setText(washer.PrjName);
			((TextView) findViewById(R.id.project_address)).setText(washer.DevDescript);
		}
		// The bath layout's query entries are hidden on this screen.
		findViewById(R.id.bath_chose_query_layout).setVisibility(View.GONE);
		findViewById(R.id.bath_bind_query_layout).setVisibility(View.GONE);
		((TextView) findViewById(R.id.bath_unbind_search)).setText("搜索洗衣机");
		((TextView) findViewById(R.id.bath_unbind_scan)).setText("扫码洗衣");
		((TextView) findViewById(R.id.bath_chose_device_type_name)).setText("我的洗衣机");
		((TextView) findViewById(R.id.bath_chose_search)).setText("搜索洗衣机");
		((TextView) findViewById(R.id.chose_scan_name)).setText("扫码洗衣");

		// One listener serves the scan entries of both layouts, so either layout leads to the same
		// scan.
		View.OnClickListener scan = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(WashingChosActivity.this, AdminCaptureActivity.class).putExtra("capture_type", 6));
			}
		};
		// The search screen started here saves a found washer under the same user_washing key this
		// screen reads.
		View.OnClickListener search = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(WashingChosActivity.this, SearchBratheDeviceActivity.class).putExtra("capture_type", 6));
			}
		};
		findViewById(R.id.bath_chose_scan2).setOnClickListener(scan);
		findViewById(R.id.washing_chose_scan).setOnClickListener(scan);
		findViewById(R.id.washing_chose_search).setOnClickListener(search);
		findViewById(R.id.bath_chose_search_layout).setOnClickListener(search);
		findViewById(R.id.device_state_img).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a saved washer the tap does nothing.
				if (washer != null) openWasher();
			}
		});
	}

	/** The washer's current record (deviceInfo by MAC), then its screen. */
	private void openWasher() {
		// The dialog is hidden in both callbacks, on failure and on any response.
		showWaitDialog();
		HttpUrl.Builder url = HttpUrl.parse(Common.BASE_URL + "deviceInfo").newBuilder()
				.addQueryParameter("deviceID_List", "0")
				.addQueryParameter("PrjID", String.valueOf(userInfo.PrjID))
				.addQueryParameter("deviceMac_List", washer.devMac)
				.addQueryParameter("loginCode", userInfo.TelPhone + "," + userInfo.loginCode)
				.addQueryParameter("phoneSystem", "Android")
				.addQueryParameter("version", AppConfig.version)
				.addQueryParameter("secretToken", AppConfig.secretToken);
		httpClient.newCall(new Request.Builder().url(url.build()).get().build()).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				hideWaitDialog();
				runOnUiThread(new Runnable() {
					public void run() {
						showToast("网络连接失败，请重试");
					}
				});
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				hideWaitDialog();
				final String body = response.body().string();
				runOnUiThread(new Runnable() {
					public void run() {
						PublicArrayData data = new Gson().fromJson(body, PublicArrayData.class);
						// A null reply or an error code other than "0" ends silently, leaving the
						// user on this screen.
						if (data == null || !"0".equals(data.error_code)) return;
						ArrayList<DeviceInfo> list = new Gson().fromJson(data.data, new TypeToken<ArrayList<DeviceInfo>>() {
						}.getType());
						if (list == null || list.isEmpty()) return;
						// Only the first record is used.
						DeviceInfo device = list.get(0);
						// Same address handling as openDevice in SearchBratheDeviceActivity: a MAC
						// without colons goes through Common.getMacMode.
						if (device.devMac != null && !device.devMac.contains(":")) {
							device.setDevMac(Common.getMacMode(device.devMac));
						}
						String json = new Gson().toJson(device);
						// The fresh record overwrites both the washer entry and the last device
						// used.
						prefs.edit().putString("user_washing" + Common.getUserPhone(prefs), json)
								.putString("last_use_device" + Common.getUserPhone(prefs), json).commit();
						Bundle bundle = new Bundle();
						bundle.putSerializable("DeviceInfo", device);
						startActivity(new Intent(WashingChosActivity.this, WashingActivity.class).putExtras(bundle));
						// The chooser is closed after WashingActivity starts.
						finish();
					}
				});
			}
		});
	}
}

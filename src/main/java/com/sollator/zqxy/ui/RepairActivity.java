/*
 * Collects a free-text fault report and posts it once to addRepair, attaching the stored device
 * when there is one. onCreate reads the saved user and device. submit checks the text and the
 * network, then sends asynchronously. The reply is handled on the UI thread: "0" closes the
 * screen, "7" logs out, and anything else shows a toast.
 */
package com.sollator.zqxy.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.sollator.zqxy.AppConfig;
import com.sollator.zqxy.R;
import com.sollator.zqxy.common.Common;
import com.sollator.zqxy.databean.DeviceInfo;
import com.sollator.zqxy.response.BaseEntity;
import com.sollator.zqxy.utils.DialogFactory;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Reports a fault to the devices server (addRepair): the device the user last used
 * ("last_use_device" + phone), if any, and the user's description.
 */
public class RepairActivity extends BaseActivity {
	private DeviceInfo device;
	private EditText contentEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zqxy_activity_repair);
		initTitleBar("报修");
		prefs = getSharedPreferences("adminInfo", MODE_PRIVATE);
		userInfo = Common.getUserInfo(prefs);
		// May be null when no device has been stored; every later use of device checks for that.
		device = Common.getSaveWaterDeviceInfo(prefs);
		((TextView) findViewById(R.id.repair_device_txt)).setText(device == null
				? getString(R.string.zqxy_repair_no_device) : "设备：" + device.DevName);
		contentEdit = findViewById(R.id.repair_content_et);
		findViewById(R.id.repair_submit_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
	}

	private void submit() {
		// The text is trimmed, so a report of only spaces counts as empty and is not sent.
		final String content = contentEdit.getText().toString().trim();
		if (TextUtils.isEmpty(content)) {
			showToast(getString(R.string.zqxy_repair_hint));
			return;
		}
		if (!Common.isNetWorkConnected(this)) {
			Common.showNoNetworkDailog(tipsDialog, this);
			return;
		}
		// The wait dialog is hidden in both callbacks, on failure and on any reply.
		showWaitDialog();
		FormBody body = new FormBody.Builder()
				.add("PrjID", userInfo.PrjID + "")
				.add("AccID", userInfo.AccID + "")
				.add("TelPhone", userInfo.TelPhone + "")
				.add("DevID", device == null ? "0" : device.DevID + "")
				.add("DevName", device == null || device.DevName == null ? "" : device.DevName)
				.add("Content", content)
				.add("loginCode", userInfo.TelPhone + "," + userInfo.loginCode)
				.add("phoneSystem", "Android")
				.add("version", AppConfig.version)
				.add("secretToken", AppConfig.secretToken)
				.build();
		httpClient.newCall(new Request.Builder().url(Common.BASE_URL + "addRepair").post(body).build()).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				runOnUiThread(new Runnable() {
					public void run() {
						hideWaitDialog();
						showToast(getString(R.string.server_error));
					}
				});
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				// The body is read on OkHttp's thread; parsing and the UI reaction happen on the
				// UI thread.
				final String text = response.body().string();
				runOnUiThread(new Runnable() {
					public void run() {
						hideWaitDialog();
						// An invalid reply becomes null and is shown as a server error.
						BaseEntity reply = DialogFactory.isValidResponse(text) ? new Gson().fromJson(text, BaseEntity.class) : null;
						if (reply != null && "0".equals(reply.getError_code())) {
							showToast(getString(R.string.zqxy_repair_sent));
							// The screen closes only on success; on any error the typed text
							// stays, so the user can send again.
							finish();
						} else if (reply != null && "7".equals(reply.getError_code())) {
							Common.logout(RepairActivity.this, prefs, tipsDialog, reply.getMessage());
						} else {
							showToast(reply == null ? getString(R.string.server_error) : reply.getMessage());
						}
					}
				});
			}
		});
	}
}

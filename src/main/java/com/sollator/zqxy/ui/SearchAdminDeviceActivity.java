package com.sollator.zqxy.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.sollator.zqxy.R;
import com.sollator.zqxy.databean.DeviceInfo;
import com.sollator.zqxy.ui.admin.DeviceScanRegisterActivity;

/**
 * The admin's Bluetooth search for devices to register: every device found is listed as it is,
 * and "连接" hands it to the registration screen by its MAC ("device_data").
 */
public class SearchAdminDeviceActivity extends SearchBratheDeviceActivity {

	@Override
	protected String screenTitle() {
		return "蓝牙设备";
	}

	@Override
	protected void onSearchFinished() {
		devices.clear();
		for (int i = 0; i < foundMacs.size(); i++) {
			DeviceInfo device = new DeviceInfo();
			device.devMac = foundMacs.get(i);
			device.DevName = TextUtils.isEmpty(foundNames.get(i)) ? getString(R.string.new_device) : foundNames.get(i);
			devices.add(device);
		}
		showDevices();
	}

	@Override
	protected void onLink(DeviceInfo device) {
		Bundle bundle = new Bundle();
		bundle.putSerializable("device_data", device);
		startActivity(new Intent(this, DeviceScanRegisterActivity.class).putExtras(bundle));
		finish();
	}
}

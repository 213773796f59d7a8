/*
 * Offers two ways to register a standard Bluetooth device: tapping the search entry opens
 * SearchAdminDeviceActivity, and tapping the scan entry opens AdminCaptureActivity in add-device
 * mode.
 */
package com.sollator.zqxy.ui.admin;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.sollator.zqxy.R;
import com.sollator.zqxy.ui.BaseActivity;
import com.sollator.zqxy.ui.SearchAdminDeviceActivity;

public class BluetoothDeviceRegisterActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth_device_register);

        showNoNetworkDialog();
        setupViews();
    }

    private void showNoNetworkDialog() {
    }

    private void setupViews() {
        setTitleText("标准蓝牙设备登记");

        RelativeLayout layout1 = findViewById(R.id.bluetooth_serach_register_layout);
        RelativeLayout layout2 = findViewById(R.id.bluetooth_scan_register_layout);

        layout1.setOnClickListener(this);
        layout2.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent();
        // The view ID decides the target; 254 makes the scanner register any device it finds
        // unknown rather than rejecting it.
        if (view.getId() == R.id.bluetooth_serach_register_layout) {
            intent.setClass(context, SearchAdminDeviceActivity.class);
        } else if (view.getId() == R.id.bluetooth_scan_register_layout) {
            intent.setClass(context, AdminCaptureActivity.class);
            intent.putExtra("capture_type", 254);
        }
        startActivity(intent);
    }
}

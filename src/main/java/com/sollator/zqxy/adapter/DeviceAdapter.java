/*
 * Shows scanned devices as rows with name, MAC and a link button, greying out and disabling rows
 * whose project does not match the signed-in user. The user's project comes from the adminInfo
 * preferences, read once in the constructor. A click on a link button does not link anything here:
 * it posts that row's DeviceInfo to the Handler the caller passed in.
 */
package com.sollator.zqxy.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sollator.zqxy.R;
import com.sollator.zqxy.common.Common;
import com.sollator.zqxy.databean.DeviceInfo;
import com.sollator.zqxy.databean.UserInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备列表适配器
 */
public class DeviceAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<DeviceInfo> devices;
	private Handler handler;

	private SharedPreferences prefs;
	/**
	 * Loaded only in the constructor, so a project change saved to preferences later is seen only
	 * by a new adapter.
	 */
	private UserInfo userInfo;

	public DeviceAdapter(Context context, List<DeviceInfo> devices,
			Handler handler) {
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.devices = devices;
		this.handler = handler;
		prefs = context.getSharedPreferences("adminInfo",
				Context.MODE_PRIVATE);
		userInfo = Common.getUserInfo(prefs);
	}

	@Override
	public int getCount() {
		return devices.size();
	}

	@Override
	public Object getItem(int position) {
		return devices.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DeviceViewHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.scan_water_device_item,
					parent, false);
			holder = new DeviceViewHolder();
			holder.nameView = (TextView) convertView
					.findViewById(R.id.name_txt);
			holder.macView = (TextView) convertView.findViewById(R.id.mac_txt);
			holder.linkButton = (Button) convertView
					.findViewById(R.id.link_btn);
			holder.itemLayout = (RelativeLayout) convertView
					.findViewById(R.id.user_scan_list_layout);
			convertView.setTag(holder);
		} else {
			holder = (DeviceViewHolder) convertView.getTag();
		}
		// Every branch below sets both the background and the button state, because a recycled row
		// can still carry the greyed, disabled look of an earlier device.
		DeviceInfo device = devices.get(position);

		// A device with PrjID 0 gets a white row and a linkable button. Otherwise the
		// row is white and linkable when the device matches the user's project or the user's PrjID
		// is 0. Any other project greys the row and disables the button.
		if (device.PrjID != 0) {
			if (device.PrjID == userInfo.PrjID) {
				holder.itemLayout.setBackgroundResource(R.color.white);
				holder.linkButton.setEnabled(true);

			} else {
				if (userInfo.PrjID == 0) {
					holder.itemLayout.setBackgroundResource(R.color.white);
					holder.linkButton.setEnabled(true);
				} else {
					holder.itemLayout
							.setBackgroundResource(R.color.text_hint);
					holder.linkButton.setEnabled(false);
				}

			}
		} else {
			holder.itemLayout.setBackgroundResource(R.color.white);
			holder.linkButton.setEnabled(true);
		}

		holder.nameView.setText(device.DevName);
		holder.macView.setText("MAC：" + device.devMac);
		// The button's tag carries this row's device, so the listener gets the device from the
		// clicked view instead of from a position; the listener is replaced on each bind.
		holder.linkButton.setTag(device);
		holder.linkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Object object = v.getTag();
				// The message carries what 999 and the tagged DeviceInfo as obj; the handler's
				// owner has to match that what value to pick out the device, and sendMessage
				// queues it on the handler's thread.
				Message message = new Message();
				message.obj = object;
				message.what = 999;
				handler.sendMessage(message);
			}
		});
		return convertView;
	}

	/**
	 * Takes the new list by reference and redraws, so getCount and getView read from it from then
	 * on.
	 */
	public void updateDevices(ArrayList<DeviceInfo> devices) {
		this.devices = devices;
		this.notifyDataSetChanged();
	}

	static class DeviceViewHolder {
		TextView nameView;
		TextView macView;
		Button linkButton;
		RelativeLayout itemLayout;
	}
}

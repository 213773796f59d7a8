/*
 * Shows one message passed in through the caller's Intent extras, then lists its attachments.
 * onCreate fills the text views from the extras, keeps NewsNum in broadcastNum and starts a thread
 * through Utility. onCommunication sends the GetBroadcastAffix request for that number, and
 * onSucceed turns the reply into one clickable row per attachment. Each row's tag is its index in
 * affixInfo, which onClick uses to open BroadcastAffix for that file.
 */
package com.lanmenix.scp50;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanmenix.interfaces.OnCommunicationListener;
import com.lanmenix.util.Command;
import com.lanmenix.util.Utility;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 消息（简单）详情
 */
public class MessageDetail extends BaseActivity implements View.OnClickListener, OnCommunicationListener {

	private Utility utility;

	private String broadcastNum;

	private ArrayList<HashMap<String, String>> affixInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_detail);
		setTitleParams(getString(R.string.message_detail));
		// setData must run before startThread, because the request built in onCommunication needs
		// broadcastNum.
		setData();
		utility = new Utility(this);
		utility.showProgressDialog();
		utility.startThread(this);
	}

	/**
	 * 设置消息数据
	 */
	private void setData() {
		TextView title = (TextView) findViewById(R.id.message_detail_title);
		TextView author = (TextView) findViewById(R.id.message_detail_author);
		TextView content = (TextView) findViewById(R.id.message_detail_content);
		TextView time = (TextView) findViewById(R.id.message_detail_time);

		Intent intent = getIntent();
		broadcastNum = intent.getStringExtra("NewsNum");
		Bundle bundle = intent.getExtras();
		if (bundle == null) {
			return;
		}
		title.setText(bundle.getString("Title"));
		author.setText(bundle.getString("OptName"));
		// Content is rendered as HTML, so tags in the message body format the text rather than
		// show up literally.
		content.setText(Html.fromHtml(bundle.getString("Content")));
		time.setText(bundle.getString("OptTime"));

		String showOptName = bundle.getString("ShowOptName");
		// ShowOptName为空或为"1"时显示发布人，其余值不显示
		if (showOptName == null || showOptName.equals("1")) {
			author.setVisibility(View.VISIBLE);
		} else {
			author.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onCommunication(int communicationId) {
		String command = Command.getBroadcastAffixCommand(broadcastNum);
		return utility.request("GetBroadcastAffix", command);
	}

	@Override
	public void onSucceed(int communicationId) {
		utility.dismissProgressDialog();
		showAffix();
	}

	@Override
	public void onFailed(int communicationId) {
		utility.dismissProgressDialog();
	}

	/**
	 * 显示附件
	 */
	private void showAffix() {
		// A fresh list replaces affixInfo on each call, so the row tags set in addAffixView index
		// into this list.
		affixInfo = new ArrayList<HashMap<String,String>>();
		Utility utility = new Utility(this);
		utility.getMultiterm("GetBroadcastAffix", affixInfo);
		addAffixView(affixInfo);
	}

	/**
	 * 添加拿到的附件信息到界面上
	 */
	private void addAffixView(ArrayList<HashMap<String, String>> data) {
		LinearLayout affixLayout = (LinearLayout) findViewById(R.id.message_detail_affix);
		for (int i = 0; i < data.size(); i++) {
			// 利用LayoutInflater设置item的外层View
			LayoutInflater inflater = LayoutInflater.from(this);
			// Passing affixLayout with attachToRoot false applies the parent's layout params
			// without adding the view; addView below adds it.
			View view = inflater.inflate(R.layout.affix_info, affixLayout, false);

			TextView label = (TextView) view.findViewById(R.id.affix_info_name);
			TextView length = (TextView) view.findViewById(R.id.affix_info_size);

			HashMap<String, String> hashMap = data.get(i);
			label.setText(hashMap.get("AffixName"));
			String affixLength = hashMap.get("AffixLength");
			// A missing AffixLength leaves this row's size blank; the row is still shown.
			if (affixLength != null) {
				// A non-numeric AffixLength throws NumberFormatException here.
				int size = Integer.parseInt(affixLength);
				length.setText(changeSize(size));
			}

			// The tag is the row's index in data, which is the same list as affixInfo, so onClick
			// can look the attachment back up.
			view.setTag(i);
			view.setOnClickListener(this);
			affixLayout.addView(view);
		}
	}

	@Override
	public void onClick(View v) {
		int location = (Integer) v.getTag();
		HashMap<String, String> hashMap = affixInfo.get(location);
		Intent fromFileID = new Intent(this, BroadcastAffix.class);
		fromFileID.putExtra("FileID", hashMap.get("FileID"));
		fromFileID.putExtra("AffixName", hashMap.get("AffixName"));
		fromFileID.putExtra("AffixLength", hashMap.get("AffixLength"));
		startActivity(fromFileID);
	}
	
	/**
	 * Formats a byte count with two decimals, in K below 1024*1024 and in M from there up. Integer
	 * division picks the unit: 512000 / 1048576 is 0, so it prints 512000 / 1024 as "500.00K",
	 * while 3145728 gives 3 and so "3.00M". The ".00" pattern has no leading zero, so 512 becomes
	 * ".50K".
	 */
	private String changeSize(int length) {
		String oneLine = "";
		float m = (float) 1024.00;
		DecimalFormat df = new DecimalFormat(".00");
		if (length / (1024 * 1024) == 0) {
			oneLine += df.format(length / m) + "K";
		} else {
			oneLine += df.format((length / (m * m))) + "M";
		}
		return oneLine;
	}
}

/*
 * Lists the account's operation records in pages of 20, using two request ids with the same
 * command. Request 241 is sent with allRecSum at 0 and reads AllRecSum from the reply; queryDetail
 * then works out the next record range and sends request 242, whose rows getData appends to the
 * list. Each load-more repeats both steps, so the total is fetched again before every page.
 */
package com.lanmenix.scp50;

import android.os.Bundle;
import android.widget.SimpleAdapter;

import com.lanmenix.dao.DataAccess;
import com.lanmenix.interfaces.OnCommunicationListener;
import com.lanmenix.interfaces.OnLoadingListener;
import com.lanmenix.util.Command;
import com.lanmenix.util.Utility;
import com.lanmenix.widget.LoadableListView;

import java.util.ArrayList;
import java.util.HashMap;

public class OptRec extends BaseActivity implements OnCommunicationListener, OnLoadingListener {

	private static final int COUNT = 20;

	/**
	 * 1-based inclusive range of the page being fetched; both start at 0 so the first range
	 * becomes 1 to 20.
	 */
	private int beginRecNum = 0;
	private int endRecNum = 0;
	private int allRecSum = 0;

	private LoadableListView listView;
	private SimpleAdapter adapter;
	private ArrayList<HashMap<String, String>> listData;

	private Utility utility;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.opt_rec);
		utility = new Utility(this);
		setTitleParams(getString(R.string.opt_record));

		listView = (LoadableListView) findViewById(R.id.opt_rec_list);
		listData = new ArrayList<HashMap<String, String>>();
		adapter = new SimpleAdapter(this, listData, R.layout.opt_rec_item, new String[] { "Date",
				"Time", "CardName", "TypeName", "OptPlace", "EPName" }, new int[] { R.id.opt_rec_item_date,
				R.id.opt_rec_item_time, R.id.opt_rec_item_card_name, R.id.opt_rec_item_opt,
				R.id.opt_rec_item_place, R.id.opt_rec_item_ep});
		listView.setAdapter(adapter);
		listView.setOnLoadingListener(this);

		utility.startThread(this, 241);
	}

	@Override
	public boolean onCommunication(int communicationId) {
		String command = Command.getOptRecCommand(DataAccess.getAccNum(), "" + beginRecNum, "" + endRecNum, ""
				+ allRecSum);
		return utility.request("GetOptRec", command);
	}

	@Override
	public void onSucceed(int communicationId) {
		switch (communicationId) {
		case 241:
			allRecSum = Integer.parseInt(utility.getBasicField("GetOptRec", "AllRecSum"));
			queryDetail();
			break;
		case 242:
			getData();
			break;

		default:
			break;
		}
	}

	@Override
	public void onFailed(int communicationId) {
		if (communicationId == 242) {
			// Rolling endRecNum back to just before the failed range makes the next queryDetail
			// ask for the same records, e.g. a failed 21 to 40 leaves endRecNum 20 and the retry
			// starts at 21.
			endRecNum = beginRecNum - 1;
		}
		listView.loadError(utility.getMsg());
	}

	@Override
	public void onLoading() {
		allRecSum = 0;
		utility.startThread(this, 241);
	}

	/**
	 * 查询详细信息
	 */
	private void queryDetail() {
		beginRecNum = endRecNum + 1;
		// With 45 records the ranges run 1-20, 21-40, then 41-45 after clamping; the next call
		// finds 46 above 45 and stops loading.
		if (beginRecNum > allRecSum) {
			listView.loadFinish();
			return;
		}
		endRecNum += COUNT;
		if (endRecNum > allRecSum) {
			endRecNum = allRecSum;
		}
		utility.startThread(this, 242);
	}

	/**
	 * 拿到数据
	 */
	private void getData() {
		listView.loadFinish();
		ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
		utility.getMultiterm("GetOptRec", data);
		for(HashMap<String, String> opt : data) {
			String time = opt.get("Time");
			if (time == null) {
				continue;
			}
			// A Time value holding two space-separated parts is split into the Date and Time
			// columns; values without a space keep Time as is and get no Date.
			String[] dateTime = time.split(" ");
			if (dateTime.length < 2) {
				continue;
			}
			opt.put("Date", dateTime[0]);
			opt.put("Time", dateTime[1]);
		}
		listData.addAll(data);
		adapter.notifyDataSetChanged();
	}
}

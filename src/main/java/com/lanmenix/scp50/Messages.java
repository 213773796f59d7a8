/*
 * Shows a paged list of notices and opens one in MessageDetail on tap. Each exchange sends
 * GetNotice with the account number, a 1-based start record beginRec and a page size of 15. On
 * success getData copies the new rows into listShowData with Content reduced to plain text, and
 * beginRec moves on by one page. On load-more, onLoading compares the reply's AllRecSum with
 * beginRec to decide whether another page exists. newsData keeps the raw rows, index-aligned with
 * the list, and supplies the extras for the detail screen.
 */
package com.lanmenix.scp50;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleAdapter;

import com.lanmenix.dao.DataAccess;
import com.lanmenix.interfaces.OnCommunicationListener;
import com.lanmenix.interfaces.OnLoadingListener;
import com.lanmenix.util.Command;
import com.lanmenix.util.Utility;
import com.lanmenix.widget.LoadableListView;

import java.util.ArrayList;
import java.util.HashMap;

public class Messages extends BaseActivity implements AdapterView.OnItemClickListener, OnCommunicationListener, OnLoadingListener {

	private LoadableListView listView;
	private ArrayList<HashMap<String, String>> listShowData;
	private SimpleAdapter adapter;
	private ArrayList<HashMap<String, String>> newsData;

	private Utility utility;

	private String broadcastNum;

	private int beginRec = 1;
	private static final int COUNT = 15;
	
	private int position;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_expanded);
		utility = new Utility(this);
		setTitleParams(getString(R.string.system_notice));
		listView = (LoadableListView) findViewById(R.id.message_expanded_list);
		listShowData = new ArrayList<HashMap<String, String>>();
		newsData = new ArrayList<HashMap<String, String>>();

		adapter = new SimpleAdapter(this, listShowData, R.layout.message_expanded_item, new String[] { "Title", "Content",
				"OptTime" }, new int[] {R.id.message_expanded_item_title, R.id.message_expanded_item_content,
				R.id.message_expanded_item_time });

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		listView.setOnLoadingListener(this);

		utility.startThread(this);
	}

	/**
	 * 拿到消息数据
	 */
	private void getData() {
		utility.getMultiterm("GetNotice", newsData);

		// Starting at listShowData.size() copies only rows not yet shown, keeping both lists at
		// the same indices so onItemClick can read newsData at the tapped position.
		for (int i = listShowData.size(); i < newsData.size(); i++) {
			HashMap<String, String> news = newsData.get(i);
			HashMap<String, String> newMap = new HashMap<String, String>();
			for(String key : news.keySet()){
				String  value = news.get(key);
				if(key.equals("Content")){
					// Html.fromHtml(...).toString() drops markup for the list preview; newsData
					// keeps the HTML, which MessageDetail renders.
					newMap.put(key, Html.fromHtml(value).toString());
				}else{
					newMap.put(key, value);
				}
			}
			listShowData.add(newMap);
		}
		adapter.notifyDataSetChanged();
		listView.loadFinish();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int location, long id) {
		position = location;
		HashMap<String, String> hashMap = newsData.get(position);
		broadcastNum = hashMap.get("NewsNum");
		String hasAffix = hashMap.get("HasAffix");
		if (hasAffix != null && hasAffix.equals("1")) {
			showDetail(1);
		} else {
			showDetail(0);
		}
	}

	@Override
	public boolean onCommunication(int communicationId) {
		String command = Command.getNoticeCommand(DataAccess.getAccNum(), "" + beginRec, "" + COUNT);
		return utility.request("GetNotice", command);
	}

	@Override
	public void onSucceed(int communicationId) {
		getData();
		// beginRec advances only after a success, e.g. 1, 16, 31, so a failed page is requested
		// again with the same start.
		beginRec += COUNT;
	}

	@Override
	public void onFailed(int communicationId) {
		listView.loadError(utility.getMsg());
	}

	/**
	 * 显示详细消息
	 */
	private void showDetail(int hasAffix) {
		Intent destination = new Intent(this, MessageDetail.class);
		Bundle bundle = new Bundle();
		HashMap<String, String> hashMap = newsData.get(position);
		for(String key : hashMap.keySet()){
			String value = hashMap.get(key);
			bundle.putString(key, value);
		}
		destination.putExtras(bundle);
		// These Intent extras share the bundle's keys, so HasAffix becomes an int here in place of
		// the string copied above.
		destination.putExtra("HasAffix", hasAffix);
		destination.putExtra("NewsNum", broadcastNum);
		startActivity(destination);
	}

	@Override
	public void onLoading() {
		String AllRecSum = utility.getBasicField("GetNotice", "AllRecSum");
		// With AllRecSum 20 and beginRec already 31, no records remain and loading stops; an
		// AllRecSum that is missing or non-numeric throws NumberFormatException.
		if (Integer.parseInt(AllRecSum) < beginRec) {
			listView.loadFinish();
		} else {
			utility.startThread(this);
		}
	}
	
}

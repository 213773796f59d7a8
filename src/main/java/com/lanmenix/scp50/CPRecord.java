/*
 * Shows the application records as a paged list, fetching COUNT rows at a time starting from
 * beginRecNum. onResume restarts from the first record, and onLoading asks for the next page only
 * while beginRecNum is within recSum, the total from the last response. After each page, rows
 * whose picture version is newer than the stored one trigger a picture request that uses the row's
 * EPID as the request flag. RECORD_CODE is -1, so onCommunication treats every other flag as an
 * EPID.
 */
package com.lanmenix.scp50;

import android.os.Bundle;

import com.lanmenix.adapter.CPRecordAdapter;
import com.lanmenix.dao.DataAccess;
import com.lanmenix.interfaces.OnCommunicationListener;
import com.lanmenix.interfaces.OnLoadingListener;
import com.lanmenix.util.Command;
import com.lanmenix.util.Utility;
import com.lanmenix.widget.LoadableListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

public class CPRecord extends BaseActivity implements OnCommunicationListener, OnLoadingListener {

    private static final int RECORD_CODE = -1;

    private static final int COUNT = 15;

    private ArrayList<HashMap<String, String>> listData;
    /**
     * Holds the rows of the latest page still waiting for a picture check; getEpPic empties it.
     */
    private Stack<HashMap<String, String>> picStatic;
    private CPRecordAdapter adapter;
    private LoadableListView listView;
    private Utility utility;
    /**
     * beginRecNum is the 1-based index of the next record to fetch; recSum is the total reported
     * by the last response.
     */
    private int recSum, beginRecNum = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cp_record);

        utility = new Utility(this);
        setTitleParams(getString(R.string.apply_record));
        listView = (LoadableListView) findViewById(R.id.cp_record_list);
        listData = new ArrayList<>();
        picStatic = new Stack<>();
        adapter = new CPRecordAdapter(this, listData);
        listView.setAdapter(adapter);
        listView.setOnLoadingListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back to the screen reloads from page 1, and onSucceed clears the list when that
        // page arrives.
        beginRecNum = 1;
        utility.startThread(this, RECORD_CODE);
    }

    @Override
    public boolean onCommunication(int flag) {
        if (flag == RECORD_CODE) {
                String command = Command.getAuditingRecordCommand(
                        DataAccess.getAccNum(),
                        utility.getCardAccNum(),
                        beginRecNum + "",
                        COUNT + "");
            return utility.request("GetAuditingRecord", command);
        }
        else {
            // 其余 flag 为 EPID，用于获取卡面图片
            String getCardPicCommand = Command.getCardPicCommand(
                    DataAccess.getAccNum(),
                    flag + "");
            return utility.request("GetCardPic", getCardPicCommand);
        }
    }

    @Override
    public void onSucceed(int flag) {
        if (flag == RECORD_CODE) {
            // recSum is refreshed with every page.
            recSum = Integer.parseInt(utility.getBasicField("GetAuditingRecord", "AllRecSum"));
            // Advances by one page size, e.g. 1 to 16 after the first page.
            beginRecNum += COUNT;
            ArrayList<HashMap<String, String>> data = new ArrayList<>();
            utility.getMultiterm("GetAuditingRecord", data);
            // The first page replaces the list and later pages are appended. picStatic holds the
            // rows of this response for the picture checks.
            if (beginRecNum == 1 + COUNT) listData.clear();
            picStatic.clear();
            listData.addAll(data);
            picStatic.addAll(data);
            getEpPic();
        }
        // This also runs for picture responses, so the list redraws once a card picture arrives.
        adapter.notifyDataSetChanged();
        listView.loadFinish();
    }

    @Override
    public void onFailed(int flag) {
        // Picture failures are ignored; a failed record page empties the list and shows the
        // message.
        if (flag == RECORD_CODE) {
            listData.clear();
            adapter.notifyDataSetChanged();
            listView.loadError(utility.getMsg());
        }
    }

    @Override
    public void onLoading() {
        // With recSum 30, pages start at 1 and 16; then beginRecNum is 31 and loading stops.
        if (beginRecNum > recSum) {
            listView.loadFinish();
            return;
        }
        utility.startThread(this, RECORD_CODE);
    }

    private void getEpPic() {
        while (!picStatic.isEmpty()) {
            // Rows are popped from the stack, so the last row of the page is checked first.
            HashMap<String, String> item = picStatic.pop();
            String epId = item.get("EPID");
            String picVersion = item.get("PicVersion");
            // A row without PicVersion or EPID ends the whole loop, so rows still on the stack get
            // no check.
            if (picVersion == null) return;
            if (epId == null) return;
            if (Integer.parseInt(picVersion) > DataAccess.getCardPicVersion(epId)) {
                // The EPID becomes the thread flag, which onCommunication turns into a GetCardPic
                // request.
                utility.startThread(this, Integer.parseInt(epId));
            }
        }
    }
}

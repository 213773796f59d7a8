/*
 * Shows the user's submitted advice as a paged list, 15 records per request, and fetches pictures
 * for entries that have them. Requests go through utility.startThread with a code: NEWS_CODE asks
 * for the next page, while any other code is an advice number whose pictures are fetched;
 * onCommunication, onSucceed and onFailed branch on that same code. Resuming restarts from record
 * 1 and swaps in fresh results once they arrive, and scrolling to the end loads the next page
 * until startRec passes the total.
 */
package com.lanmenix.scp50;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lanmenix.adapter.AdviceAdapter;
import com.lanmenix.dao.DataAccess;
import com.lanmenix.interfaces.OnCommunicationListener;
import com.lanmenix.interfaces.OnLoadingListener;
import com.lanmenix.util.Command;
import com.lanmenix.util.Utility;
import com.lanmenix.widget.LoadableListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

public class Advice extends BaseActivity implements OnCommunicationListener,
        OnLoadingListener, View.OnClickListener {

    private static final int NEWS_CODE = -1;
    private static final int REC_COUNT = 15;
    private Utility utility;
    private LoadableListView listView;
    private AdviceAdapter adapter;
    private ArrayList<HashMap<String, String>> contentList;
    /**
     * startRec is the 1-based index of the next record to ask for; recSum is the total reported by
     * the last page.
     */
    private int startRec = 1, recSum;
    /**
     * isQuerying blocks overlapping page requests; isRefresh makes the next successful page
     * replace the list instead of appending to it.
     */
    private boolean isQuerying = false, isRefresh = false;
    /**
     * Entries from the latest page still waiting for a picture check.
     */
    private Stack<HashMap<String, String>> newPicItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.advice);
        utility = new Utility(this);
        setTitleParams(getString(R.string.my_advice));
        listView = (LoadableListView) findViewById(R.id.advice_item);
        contentList = new ArrayList<>();
        adapter = new AdviceAdapter(this, contentList);
        listView.setAdapter(adapter);
        listView.setOnLoadingListener(this);
        newPicItems = new Stack<>();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refresh();
    }

    private void refresh() {
        startRec = 1;
        isRefresh = true;
        isQuerying = true;
        utility.startThread(this, NEWS_CODE);
    }

    private void setData() {
        // AllRecSum must parse as an integer. Paging example: with 20 records the first page moves
        // startRec from 1 to 16, the second to 31, and onLoading then stops because 31 > 20.
        recSum = Integer.parseInt(utility.getBasicField("GetAdvice", "AllRecSum"));
        startRec += REC_COUNT;
        ArrayList<HashMap<String, String>> thisContentList = new ArrayList<>();
        utility.getMultiterm("GetAdvice", thisContentList);
        contentList.addAll(thisContentList);
        adapter.notifyDataSetChanged();
        newPicItems.addAll(thisContentList);
        listView.loadFinish();
        getAdvicePics();
    }

    @Override
    public boolean onCommunication(int requestAdviceCode) {
        if (requestAdviceCode == NEWS_CODE) {
            String accNum = DataAccess.getAccNum();
            String sendAdvice = Command.getAdviceCommand(accNum, startRec + "", REC_COUNT + "");
            return utility.request("GetAdvice", sendAdvice);
        } else {
            String adviceNum = requestAdviceCode + "";
            String sendAdvicePic = Command.getNewsPicCommand(DataAccess.getAccNum(), adviceNum);
            return utility.request("getNewsPic", sendAdvicePic);
        }
    }

    @Override
    public void onSucceed(int requestAdviceCode) {
        if (requestAdviceCode == NEWS_CODE) {
            if (isRefresh) {
                // Clearing only on success keeps the old rows visible while a refresh is in
                // flight.
                contentList.clear();
                isRefresh = false;
            }
            isQuerying = false;
            setData();
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onFailed(int requestAdviceCode) {
        if (requestAdviceCode == NEWS_CODE) {
            isQuerying = false;
            // An empty list after a failed page shows the no-advice message; otherwise the loading
            // footer is just closed. Picture request failures are not handled.
            if (contentList.size() == 0) {
                listView.loadError(getString(R.string.you_not_made_advice));
            } else {
                listView.loadFinish();
            }
        }
    }

    @Override
    public void onLoading() {
        // A load request while a page is already being fetched is closed at once rather than
        // queued.
        if (isQuerying) {
            listView.loadFinish();
        } else {
            if (startRec > recSum) {
                listView.loadFinish();
            } else {
                isQuerying = true;
                utility.startThread(this, NEWS_CODE);
            }
        }
    }

    private void getAdvicePics() {
        if (newPicItems.isEmpty()) {
            return;
        }
        for (; !newPicItems.isEmpty(); ) {
            HashMap<String, String> thisItem = newPicItems.pop();
            String adviceNum = thisItem.get("NewsNum");
            String picCount = thisItem.get("PicCount");
            // Entries with no number, no picture count or a count of 0 are skipped; if pictures
            // for the number are already stored only a redraw is needed, otherwise a fetch starts
            // with the advice number as request code.
            if (picCount == null || adviceNum == null || Integer.parseInt(picCount) == 0) {
                continue;
            }
            if (DataAccess.getAdvicePics(adviceNum).size() == 0) {
                utility.startThread(this, Integer.parseInt(adviceNum));
            } else {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(this, MakeAdvice.class);
        startActivity(intent);
    }
}

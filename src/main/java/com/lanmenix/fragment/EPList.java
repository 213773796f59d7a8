/*
 * Keeps one list of issuers, listData, which the adapter shows, and fills it a page at a time.
 * requestForData starts a new query by clearing the rows and resetting beginRec, and scrolling to
 * the grid's end calls loadMore for later pages. Each request gets a fresh requestCode, and
 * onSucceed and onFailed ignore any reply whose code is not the latest, so a superseded query
 * can't add its rows to the new one. keyword picks the endpoint both when sending and when reading
 * the reply.
 */
package com.lanmenix.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanmenix.adapter.AddEpCardAdapter;
import com.lanmenix.dao.DataAccess;
import com.lanmenix.interfaces.OnCommunicationListener;
import com.lanmenix.util.Command;
import com.lanmenix.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The card issuers one may apply to, in a two-column grid: all of them (GetEPs), or those matching
 * a keyword (SearchEPs). Pages of COUNT load as the grid is scrolled to its end.
 */
public class EPList extends Fragment implements OnCommunicationListener {
    private static final int COUNT = 15;
    private Utility utility;
    private AddEpCardAdapter adapter;
    private ArrayList<HashMap<String, String>> listData;
    private String keyword;
    private int beginRec = 1;
    private boolean isQuerying;
    /**
     * The request code of the latest request; answers to older ones are dropped.
     */
    private int requestCode;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        utility = new Utility(context);
        listData = new ArrayList<>();
        // Made in onAttach, before any view exists, so requestForData works once the fragment is
        // attached and the rows are kept when the view is rebuilt.
        adapter = new AddEpCardAdapter(context, listData);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        RecyclerView recyclerView = new RecyclerView(inflater.getContext());
        recyclerView.setLayoutManager(new GridLayoutManager(inflater.getContext(), 2));
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView view, int newState) {
                // Being idle and unable to scroll further down means the last rows are on screen.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && !view.canScrollVertically(1)) {
                    loadMore();
                }
            }
        });
        return recyclerView;
    }

    /**
     * Shows the first page of all issuers (keyword null) or of those matching keyword.
     */
    public void requestForData(String keyword) {
        this.keyword = keyword;
        // A new query starts at record 1, with the old rows cleared.
        beginRec = 1;
        listData.clear();
        adapter.loading();
        request();
    }

    private void loadMore() {
        String sum = utility.getBasicField(keyword == null ? "GetEPs" : "SearchEPs", "AllRecSum");
        // A beginRec of 1 means the first page of this query has not arrived yet, so scrolling
        // does not ask again. With AllRecSum 15 and one page loaded, beginRec is 16 and nothing
        // more is requested.
        if (isQuerying || beginRec == 1 || sum == null || Integer.parseInt(sum) < beginRec) {
            return;
        }
        adapter.loading();
        request();
    }

    private void request() {
        isQuerying = true;
        // The pre-increment gives this request a code one above any earlier one. A search started
        // while a GetEPs page with code 1 is loading gets code 2, and the reply to 1 is dropped.
        utility.startThread(this, ++requestCode);
    }

    @Override
    public boolean onCommunication(int code) {
        String accNum = DataAccess.getAccNum();
        // Runs on the worker thread and reads keyword and beginRec as they are when it runs.
        if (keyword == null) {
            return utility.request("GetEPs", Command.getEPsCommand(accNum, utility.getCardAccNum(),
                    beginRec + "", COUNT + ""));
        }
        return utility.request("SearchEPs", Command.searchEPsCommand(accNum,
                utility.getCardAccNum(), keyword, beginRec + "", COUNT + ""));
    }

    @Override
    public void onSucceed(int code) {
        if (code != requestCode) {
            return;
        }
        isQuerying = false;
        ArrayList<HashMap<String, String>> page = new ArrayList<>();
        utility.getMultiterm(keyword == null ? "GetEPs" : "SearchEPs", page);
        listData.addAll(page);
        beginRec += COUNT;
        adapter.loadFinish();
    }

    @Override
    public void onFailed(int code) {
        if (code != requestCode) {
            return;
        }
        isQuerying = false;
        adapter.loadError(utility.getMsg());
    }
}

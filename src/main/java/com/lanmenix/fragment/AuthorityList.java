/*
 * Pages through one kind of card authority and shows the rows in a LoadableListView. onCreateView
 * binds the adapter to listData and starts the first request. onCommunication runs on Utility's
 * worker thread and sends the account number, epID, beginRec and COUNT to the subclass's address.
 * onSucceed appends the reply's rows and moves beginRec on by COUNT, and onLoading, asked by the
 * list footer, starts the next request. isQuerying stops the footer from starting a request while
 * one is running.
 */
package com.lanmenix.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.lanmenix.dao.DataAccess;
import com.lanmenix.interfaces.OnCommunicationListener;
import com.lanmenix.interfaces.OnLoadingListener;
import com.lanmenix.scp50.R;
import com.lanmenix.util.Command;
import com.lanmenix.util.Utility;
import com.lanmenix.widget.LoadableListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * A card's authorities of one kind (the "EPID" argument), paged by COUNT through
 * Command.getCardAuthorityCommand; each row binds the subclass's fields to authority_item.
 */
abstract class AuthorityList extends Fragment implements OnCommunicationListener, OnLoadingListener {
    private static final int COUNT = 15;
    private Utility utility;
    private LoadableListView listView;
    private SimpleAdapter adapter;
    private ArrayList<HashMap<String, String>> listData;
    private String epID;
    /**
     * First record of the next page, counted from 1: it is 1, then 16, then 31 after two pages.
     */
    private int beginRec = 1;
    private boolean isQuerying;

    /** The endpoint asked. */
    abstract String address();

    /** The reply fields shown as name, period and (when given) limit. */
    abstract String[] fields();

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        utility = new Utility(context);
        Bundle arguments = getArguments();
        // Without arguments epID stays null and is sent as it is.
        epID = arguments == null ? null : arguments.getString("EPID");
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        listView = new LoadableListView(inflater.getContext(), null);
        listData = new ArrayList<>();
        int[] to = {R.id.authority_item_name, R.id.authority_item_period, R.id.authority_item_limit};
        // Arrays.copyOf keeps one view id per field, so a two-field subclass binds name and period
        // and leaves the limit view unbound.
        adapter = new SimpleAdapter(inflater.getContext(), listData, R.layout.authority_item, fields(),
                Arrays.copyOf(to, fields().length));
        listView.setAdapter(adapter);
        listView.setOnLoadingListener(this);
        // Starts over at record 1 each time the view is built, to match the new empty listData.
        beginRec = 1;
        isQuerying = true;
        utility.startThread(this);
        return listView;
    }

    @Override
    public boolean onCommunication(int code) {
        return utility.request(address(), Command.getCardAuthorityCommand(DataAccess.getAccNum(),
                epID, beginRec + "", COUNT + ""));
    }

    @Override
    public void onSucceed(int code) {
        isQuerying = false;
        ArrayList<HashMap<String, String>> page = new ArrayList<>();
        utility.getMultiterm(address(), page);
        listData.addAll(page);
        beginRec += COUNT;
        adapter.notifyDataSetChanged();
        listView.loadFinish();
    }

    @Override
    public void onFailed(int code) {
        isQuerying = false;
        listView.loadError(utility.getMsg());
    }

    @Override
    public void onLoading() {
        if (isQuerying) {
            return;
        }
        // AllRecSum is read from the last reply stored for this address, so it is known only after
        // a page has arrived.
        String sum = utility.getBasicField(address(), "AllRecSum");
        // There are no more pages when the total is missing or below beginRec: with 30 records and
        // two pages loaded, beginRec is 31 and the footer just finishes.
        if (sum == null || Integer.parseInt(sum) < beginRec) {
            listView.loadFinish();
            return;
        }
        isQuerying = true;
        utility.startThread(this);
    }
}

/*
 * Owns the footer view and a pending flag that allows one page request at a time. The constructor
 * adds the footer and installs itself as the list's scroll listener, so a host that wants scroll
 * events registers through the scrollListener field instead. onScrollStateChanged starts a
 * request; loadFinish or loadError clears pending, so the next scroll to the end can ask again.
 */
package com.lanmenix.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanmenix.interfaces.OnLoadingListener;
import com.lanmenix.scp50.R;

/**
 * The loading footer (list_foot) of a paged list: when a scroll stops at the end of the list it
 * shows "loading" and asks the OnLoadingListener for the next page; the list's owner then reports
 * loadFinish or loadError.
 */
class ListFooter implements AbsListView.OnScrollListener {
    private final ListView listView;
    private final ProgressBar bar;
    private final TextView msg;
    private OnLoadingListener listener;
    private boolean pending;
    AbsListView.OnScrollListener scrollListener;

    ListFooter(ListView listView) {
        this.listView = listView;
        View footer = LayoutInflater.from(listView.getContext()).inflate(R.layout.list_foot, listView, false);
        bar = footer.findViewById(R.id.list_footer_bar);
        msg = footer.findViewById(R.id.list_footer_msg);
        // The footer counts in getCount, so the end check passes when the footer itself is the
        // last visible row.
        listView.addFooterView(footer, null, false);
        listView.setOnScrollListener(this);
        // The footer starts in the loading state before any request is made.
        loading();
    }

    void setOnLoadingListener(OnLoadingListener listener) {
        this.listener = listener;
    }

    void loading() {
        bar.setVisibility(View.VISIBLE);
        msg.setText(R.string.is_loading);
    }

    void loadFinish() {
        pending = false;
        bar.setVisibility(View.GONE);
        msg.setText(R.string.loading_complete);
    }

    void loadError(String error) {
        pending = false;
        bar.setVisibility(View.GONE);
        msg.setText(error);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE && listener != null && !pending
                && listView.getLastVisiblePosition() == listView.getCount() - 1) {
            loading();
            pending = true;
            listener.onLoading();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (scrollListener != null) {
            scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }
}

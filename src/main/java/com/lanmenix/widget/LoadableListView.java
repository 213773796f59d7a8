package com.lanmenix.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import com.lanmenix.interfaces.OnLoadingListener;

/**
 * A ListView that asks for the next page when scrolled to its end (see ListFooter).
 */
public class LoadableListView extends ListView {
    private final ListFooter footer;

    public LoadableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        footer = new ListFooter(this);
    }

    public void setOnLoadingListener(OnLoadingListener listener) {
        footer.setOnLoadingListener(listener);
    }

    public void loadFinish() {
        footer.loadFinish();
    }

    public void loadError(String msg) {
        footer.loadError(msg);
    }
}

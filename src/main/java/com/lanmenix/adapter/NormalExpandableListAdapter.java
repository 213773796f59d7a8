/*
 * Extends SimpleExpandableListAdapter with its own child-row binding, keeping copies of the child
 * data and the key-to-view mapping for it. getChildView reuses a recycled view when one is given,
 * otherwise creates one, then fills it from the child's map through bindView.
 */
package com.lanmenix.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public class NormalExpandableListAdapter extends SimpleExpandableListAdapter {

    /**
     * Child maps per group, looked up by group position and then child position.
     */
    private List<? extends List<? extends Map<String, ?>>> mChildData;

    private String[] mChildFrom;

    private int[] mChildTo;

    public NormalExpandableListAdapter(Context context,
                                       List<? extends Map<String, ?>> groupData, int groupLayout, String[] groupFrom,
                                       int[] groupTo, List<? extends List<? extends Map<String, ?>>> childData,
                                       int childLayout, String[] childFrom, int[] childTo) {
        super(context, groupData, groupLayout, groupFrom, groupTo, childData, childLayout, childFrom, childTo);
        mChildData = childData;
        mChildFrom = childFrom;
        mChildTo = childTo;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View v;
        if (convertView == null) {
            v = newChildView(isLastChild, parent);
        } else {
            v = convertView;
        }
        bindView(v, mChildData.get(groupPosition).get(childPosition), mChildFrom, mChildTo);
        return v;
    }

    /**
     * Pairs from[i] with view id to[i] and iterates over to.length, so from must be at least as
     * long. Text views get the value cast to String; image views get the String parsed as a
     * drawable resource id, and a null value leaves the image unchanged. Ids with no matching view
     * are skipped.
     */
    private void bindView(View view, Map<String, ?> data, String[] from, int[] to) {
        int len = to.length;
        for (int i = 0; i < len; i++) {
            View v = view.findViewById(to[i]);
            if (v != null) {
                if (v instanceof TextView) {
                    ((TextView) v).setText((String) data.get(from[i]));
                } else if (v instanceof ImageView) {
                    Object obj = data.get(from[i]);
                    if (obj != null) {
                        ((ImageView) v).setImageResource(Integer.parseInt((String) obj));
                    }
                }
            }
        }
    }

}

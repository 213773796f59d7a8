/*
 * Shows areas, buildings, floors or rooms as rows of their AreaName in the spiner_item layout,
 * over ContextListAdapter's list.
 */
package com.sollator.zqxy.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sollator.zqxy.R;
import com.sollator.zqxy.databean.AreaInfo;

import java.util.List;

/**
 * One row per area, building, floor or room: its name.
 */
public class AreaAdapter extends ContextListAdapter<AreaInfo> {

	public AreaAdapter(Context context) {
		super(context);
	}

	/**
	 * Fills the list at once through setData, which turns a null list into an empty one.
	 */
	public AreaAdapter(Context context, List<AreaInfo> areas) {
		super(context);
		setData(areas);
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			view = View.inflate(context, R.layout.spiner_item, null);
		}
		TextView name = FindViewHolder.findView(view, R.id.spiner_txt);
		name.setText(getItem(position).AreaName);
		return view;
	}
}

package com.sollator.zqxy.adapter;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter over a list of T that subclasses draw in getView; setData replaces the list.
 */
public abstract class ContextListAdapter<T> extends BaseAdapter {
	protected Context context;
	private List<T> items = new ArrayList<>();

	public ContextListAdapter(Context context) {
		this.context = context;
	}

	public void setData(List<T> items) {
		this.items = items == null ? new ArrayList<T>() : items;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public T getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}

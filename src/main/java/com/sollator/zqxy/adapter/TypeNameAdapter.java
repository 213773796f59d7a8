/*
 * Shows DeciveInfo2 entries as text-only spiner_item rows, using each item's getTypename2 value;
 * rows are reused through a holder in the view tag, and updateItems replaces the list.
 */
package com.sollator.zqxy.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollator.zqxy.R;
import com.sollator.zqxy.databean.DeciveInfo2;

import java.util.List;

public class TypeNameAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	private List<DeciveInfo2> items;

	public TypeNameAdapter(Context context, List<DeciveInfo2> items) {
		this.context = context;
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TypeViewHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.spiner_item, parent, false);
			holder = new TypeViewHolder();
			holder.nameView = (TextView) convertView
					.findViewById(R.id.spiner_txt);
		
			holder.iconView = (ImageView) convertView
					.findViewById(R.id.spiner_image);
			convertView.setTag(holder);
		} else {
			holder = (TypeViewHolder) convertView.getTag();
		}
		// Hidden on every bind, fresh or recycled, so the image slot of the shared spiner_item
		// layout never shows in this list.
		holder.iconView.setVisibility(View.GONE);
		// The name comes from getTypename2; items are read by position from the current list.
		String typeName = items.get(position).getTypename2();
		holder.nameView.setText(typeName);
		return convertView;
	}

	/**
	 * Stores the new list by reference and asks the list view to redraw, which calls getCount and
	 * getView again.
	 */
	public void updateItems(List<DeciveInfo2> items) {
		this.items = items;
		this.notifyDataSetChanged();
	}

	static class TypeViewHolder {
		TextView nameView;
		ImageView iconView;
	}
}

/*
 * Feeds a list of DeciveType entries to a spinner-style list, one spiner_item row per entry
 * showing the device name. getView reuses rows through a view holder kept in each row's tag, and
 * updateTypes swaps the backing list and asks for a redraw.
 */
package com.sollator.zqxy.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sollator.zqxy.R;
import com.sollator.zqxy.databean.DeciveType;

import java.util.List;

/**
 * 设备类型适配器
 */
public class DevTypeAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	private List<DeciveType> types;

	public DevTypeAdapter(Context context, List<DeciveType> types) {
		this.context = context;
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.types = types;
	}

	@Override
	public int getCount() {
		return types.size();
	}

	@Override
	public Object getItem(int position) {
		return types.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Item ids are just row positions, so an id follows the slot, not the device.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DevTypeViewHolder holder = null;
		// A null convertView means there is no recycled row, so the row is inflated and its child
		// views are looked up once and stored in the tag for later binds.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.spiner_item, parent, false);
			holder = new DevTypeViewHolder();
			holder.nameView = (TextView) convertView
					.findViewById(R.id.spiner_txt);
		
			holder.iconView = (ImageView) convertView
					.findViewById(R.id.spiner_image);
			holder.layoutView = (RelativeLayout) convertView
					.findViewById(R.id.spiner_layout);
			convertView.setTag(holder);
		} else {
			holder = (DevTypeViewHolder) convertView.getTag();
		}
	
		DeciveType device = types.get(position);
		String typeName = device.getDevName();
		holder.nameView.setText(typeName);
	
		
		return convertView;
	}

	/**
	 * Keeps the passed list itself, not a copy; notifyDataSetChanged makes the list view call
	 * getCount and getView again against it.
	 */
	public void updateTypes(List<DeciveType> types) {
		this.types = types;
		this.notifyDataSetChanged();
	}

	static class DevTypeViewHolder {
		TextView nameView;
		ImageView iconView;
		RelativeLayout layoutView;
	}

}

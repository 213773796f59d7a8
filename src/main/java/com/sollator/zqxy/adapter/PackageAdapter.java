/*
 * Shows the recharge amounts and keeps at most one package as chosen. setData drops the choice,
 * setSelected replaces it and redraws, and getView highlights the row whose map entry is true.
 */
package com.sollator.zqxy.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sollator.zqxy.R;
import com.sollator.zqxy.databean.PackageData;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The recharge amounts, one chosen at a time; the cell with package_id -1 is the custom amount.
 */
public class PackageAdapter extends ContextListAdapter<PackageData> {
	/**
	 * Keyed by the PackageData object, so a lookup depends on PackageData's equals and hashCode.
	 */
	private final Map<PackageData, Boolean> selected = new LinkedHashMap<>();

	public PackageAdapter(Context context, List<PackageData> packages) {
		super(context);
		setData(packages);
	}

	@Override
	public void setData(List<PackageData> packages) {
		// Cleared first so that a choice from the old list never highlights a row of the new one.
		selected.clear();
		super.setData(packages);
	}

	public PackageData getPackage(int position) {
		return getItem(position);
	}

	/** Choosing one package clears the others. */
	public void setSelected(PackageData item, boolean isSelected) {
		selected.clear();
		// Putting false leaves an entry that still means nothing is chosen, since getView only
		// highlights Boolean.TRUE.
		selected.put(item, isSelected);
		notifyDataSetChanged();
	}

	public Map<PackageData, Boolean> getSelectedMap() {
		return selected;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			view = View.inflate(context, R.layout.zqxy_item_package, null);
		}
		PackageData item = getItem(position);
		TextView text = FindViewHolder.findView(view, R.id.package_amount);
		text.setText(item.package_id == -1 ? context.getString(R.string.zqxy_custom_amount) : item.package_account + "元");
		boolean chosen = Boolean.TRUE.equals(selected.get(item));
		text.setSelected(chosen);
		view.setBackgroundResource(chosen ? R.color.color_fcdc38 : R.color.white);
		return view;
	}
}

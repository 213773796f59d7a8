/*
 * Shows a bathroom's shower meters as rows of name and state text, with in-use meters on the
 * text_hint background.
 */
package com.sollator.zqxy.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sollator.zqxy.R;
import com.sollator.zqxy.databean.BathWaterMeterInfo;

/**
 * The shower meters of a bathroom: name and state (status 0 free, any other in use).
 */
public class WaterMeterAdapter extends ContextListAdapter<BathWaterMeterInfo> {

	public WaterMeterAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			view = View.inflate(context, R.layout.zqxy_item_water_meter, null);
		}
		BathWaterMeterInfo meter = getItem(position);
		// Only status 0 counts as free: status 1 or -1, for example, shows the in-use text.
		boolean free = meter.getStatus() == 0;
		TextView name = FindViewHolder.findView(view, R.id.water_meter_name);
		TextView state = FindViewHolder.findView(view, R.id.water_meter_state);
		name.setText(meter.getWaterName());
		state.setText(free ? R.string.zqxy_meter_free : R.string.zqxy_meter_in_use);
		// Set on every bind, because a recycled row would otherwise keep the previous meter's
		// background.
		view.setBackgroundResource(free ? R.color.white : R.color.text_hint);
		return view;
	}
}

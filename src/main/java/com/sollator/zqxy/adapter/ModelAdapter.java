package com.sollator.zqxy.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sollator.zqxy.R;
import com.sollator.zqxy.databean.DryerModelBean;

/**
 * The modes of a dryer: name, price per time and description. The chosen mode is the one whose
 * PrjID the screen set to "0".
 */
public class ModelAdapter extends ContextListAdapter<DryerModelBean> {

	public ModelAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		DryerModelBean m = getItem(position);
		return bind(context, view, m.getTypename(), m.getMoney(), m.getTimes(), m.getDescname(), "0".equals(m.getPrjID()));
	}

	/** One mode row (item_washing_model without its icon); money in 1/1000 yuan, times in seconds. */
	static View bind(Context context, View view, String name, String money, String times, String desc, boolean chosen) {
		if (view == null) {
			view = View.inflate(context, R.layout.item_washing_model, null);
		}
		FindViewHolder.<View>findView(view, R.id.model_icon).setVisibility(View.GONE);
		FindViewHolder.<TextView>findView(view, R.id.model_name).setText(name);
		FindViewHolder.<TextView>findView(view, R.id.model_count).setText(
				Float.parseFloat(money) / 1000f + "元/" + Integer.parseInt(times) / 60 + "分钟");
		FindViewHolder.<TextView>findView(view, R.id.model_ps).setText(desc);
		view.setBackgroundResource(chosen ? R.color.color_fcdc38 : R.color.white);
		return view;
	}
}

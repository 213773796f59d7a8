/*
 * Builds one row per washing model, showing an icon, the name, a price per duration and a
 * description. Child views are found through FindViewHolder's tag cache, and getItem comes from
 * ContextListAdapter.
 */
package com.sollator.zqxy.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollator.zqxy.R;
import com.sollator.zqxy.databean.WashingModelInfo;

public class WashingModelAdapter extends ContextListAdapter<WashingModelInfo> {

	public WashingModelAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {

		if (view == null) {
			view = View.inflate(context, R.layout.item_washing_model, null);
		}

		final WashingModelInfo model = getItem(position);

		ImageView modelIcon = (ImageView) FindViewHolder.findView(view, R.id.model_icon);
		TextView modelName = (TextView) FindViewHolder.findView(view, R.id.model_name);
		TextView modelCount = (TextView) FindViewHolder.findView(view, R.id.model_count);
		TextView modelPs = (TextView) FindViewHolder.findView(view, R.id.model_ps);

		if (model != null) {
			modelName.setText(model.getTypename());
			// Money is divided by 1000 and times by 60, so money "2500" with times "1800" shows
			// 2.5元/30分钟; times uses integer division, so "90" gives 1, and a non-numeric string
			// throws NumberFormatException.
			float fee = Float.parseFloat(model.getMoney()) / 1000f;
			int count = Integer.parseInt(model.getTimes()) / 60;
			modelCount.setText(fee + "元/" + count + "分钟");
			modelPs.setText(model.getDescname());

			// Type ids outside 33 to 36 clear the image.
			switch (model.getTypeid()) {
			case 33:
				modelIcon.setImageResource(R.mipmap.model_standard);
				break;
			case 34:
				modelIcon.setImageResource(R.mipmap.model_quick);
				break;
			case 35:
				modelIcon.setImageResource(R.mipmap.model_clear);
				break;
			case 36:
				modelIcon.setImageResource(R.mipmap.model_big);
				break;

			default:
				modelIcon.setImageDrawable(null);
				break;
			}

		}

		return view;
	}

}

/*
 * Lists a charger's use modes through ModelAdapter.bind, so its rows look and highlight exactly
 * like dryer modes.
 */
package com.sollator.zqxy.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.sollator.zqxy.databean.EleModelBean;

/**
 * The modes of a charger, drawn like ModelAdapter's.
 */
public class ModelAdapter2 extends ContextListAdapter<EleModelBean> {

	public ModelAdapter2(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		EleModelBean m = getItem(position);
		// A mode whose PrjID is "0" is drawn as chosen; bind parses money and times, so each must
		// be a numeric string.
		return ModelAdapter.bind(context, view, m.getTypename(), m.getMoney(), m.getTimes(), m.getDescname(), "0".equals(m.getPrjID()));
	}
}

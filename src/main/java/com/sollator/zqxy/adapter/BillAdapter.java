package com.sollator.zqxy.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sollator.zqxy.R;
import com.sollator.zqxy.common.Common;
import com.sollator.zqxy.databean.BillInfoBean;

/**
 * One row per bill: kind and place, time, amount (with the bonus folded into a recharge) and the
 * balance after it. Amounts are in 1/1000 yuan.
 */
public class BillAdapter extends ContextListAdapter<BillInfoBean> {

	public BillAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			view = View.inflate(context, R.layout.zqxy_item_bill, null);
		}
		BillInfoBean bill = getItem(position);
		String kind = bill.getConsumeType() == null ? "" : bill.getConsumeType();
		if (bill.getAreaname() != null) kind += " " + bill.getAreaname();
		String amount = Common.getShowMonty(bill.getDealMoney(), "元");
		if (bill.getzSong() > 0) amount += "（赠送" + Common.getShowMonty(bill.getzSong(), "元") + "）";
		String after = bill.getAftermonery();
		try {
			after = Common.getShowMonty(Double.parseDouble(after), "元");
		} catch (RuntimeException e) {
			// not a number: shown as the server sent it
		}
		FindViewHolder.<TextView>findView(view, R.id.bill_kind).setText(kind);
		FindViewHolder.<TextView>findView(view, R.id.bill_time).setText(bill.getDealDT());
		FindViewHolder.<TextView>findView(view, R.id.bill_amount).setText(amount);
		FindViewHolder.<TextView>findView(view, R.id.bill_balance).setText(after == null ? "" : "余额：" + after);
		return view;
	}
}

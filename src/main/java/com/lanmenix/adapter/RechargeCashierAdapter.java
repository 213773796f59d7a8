/*
 * Shows recharge amount choices as a list of checkboxes labelled by each row's "TypeName" and
 * allows one selection at a time. A tap on a box records its position in checkedPosition and tells
 * the listener. It then refreshes the list so that getView re-checks only that row.
 */
package com.lanmenix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import com.lanmenix.interfaces.OnCashierBoxCheckedListener;
import com.lanmenix.scp50.R;

import java.util.List;
import java.util.Map;

/**
 * 充值金额数量
 */
public class RechargeCashierAdapter extends BaseAdapter implements View.OnClickListener {
    private LayoutInflater inflater;
    private OnCashierBoxCheckedListener listener;
    private List<Map<String, String>> data;
    /**
     * -1 means nothing is selected yet, so no row matches it in getView.
     */
    private int checkedPosition = -1;

    public RechargeCashierAdapter(Context context, List<Map<String, String>> data,
                                  OnCashierBoxCheckedListener listener) {
        this.data = data;
        this.listener = listener;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        // Inflates the row and wires the click listener only for new rows; recycled rows reuse the
        // Holder kept in the view tag.
        if (convertView == null) {
            holder = new Holder();
            convertView = inflater.inflate(R.layout.recharge_cashier_item, parent, false);
            holder.moneyBox = convertView.findViewById(R.id.recharge_cashier_item_money);
            convertView.setTag(holder);
            holder.moneyBox.setOnClickListener(this);
        } else {
            holder = (Holder) convertView.getTag();
        }
        holder.moneyBox.setText(data.get(position).get("TypeName"));
        // The position tag is refreshed on every bind because a recycled box may now show a
        // different row.
        holder.moneyBox.setTag(position);
        if (position == checkedPosition) {
            holder.moneyBox.setChecked(true);
        } else {
            holder.moneyBox.setChecked(false);
        }
        return convertView;
    }

    @Override
    public void onClick(View view) {
        int position = (int) view.getTag();
        CheckBox box = (CheckBox) view;
        // Tapping the box that is already selected unchecks it, but checkedPosition stays the
        // same, so the refresh below shows it checked again.
        if (box.isChecked()) {
            checkedPosition = position;
            listener.onCashierBoxChecked(position);
        }
        notifyDataSetChanged();
    }

    private class Holder {
        private CheckBox moneyBox;
    }
}

/*
 * Extends SimpleAdapter's from/to binding with a per-row button whose label depends on the row's
 * "CardStatusNum" value. Each button carries its row position as a tag, and a click passes that
 * position to the listener.
 */
package com.lanmenix.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SimpleAdapter;

import com.lanmenix.interfaces.OnAdapterBtnClickedListener;
import com.lanmenix.scp50.R;

import java.util.List;
import java.util.Map;

/**
 * 挂失适配器
 */
public class ReportLostAdapter extends SimpleAdapter implements View.OnClickListener {
    private OnAdapterBtnClickedListener listener;
    private Context context;
    private List<? extends Map<String, ?>> data;

    public ReportLostAdapter(Context context,
                             List<? extends Map<String, ?>> data,
                             int resource,
                             String[] from,
                             int[] to,
                             OnAdapterBtnClickedListener listener) {
        super(context, data, resource, from, to);
        this.context = context;
        this.listener = listener;
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // SimpleAdapter fills the mapped views first, and the button is then adjusted on the view
        // it returns, whether new or recycled.
        View view = super.getView(position, convertView, parent);
        String status = (String) data.get(position).get("CardStatusNum");
        Button btn = view.findViewById(R.id.report_lost_item_btn);
        setBtnText(status, btn);
        // The tag and listener are set on every bind because a recycled view may now belong to
        // another row.
        btn.setTag(position);
        btn.setOnClickListener(this);
        return view;
    }

    private void setBtnText(String status, Button btn) {
        // A missing status or "1" gives the report_lost label; any other value gives
        // report_unlost.
        if (status == null || status.equals("1")) {
            btn.setText(context.getString(R.string.report_lost));
        } else {
            btn.setText(context.getString(R.string.report_unlost));
        }
    }

    @Override
    public void onClick(View view) {
        listener.onAdapterBtnClicked((int) view.getTag());
    }
}

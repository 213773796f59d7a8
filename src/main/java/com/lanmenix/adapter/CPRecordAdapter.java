/*
 * Binds audit-record rows through SimpleAdapter's key-to-view mapping for the three text fields.
 * It then sets each row's card picture from the row's EPID, using the lookup shared with
 * CardPackageAdapter.
 */
package com.lanmenix.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.lanmenix.scp50.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The card applications (GetAuditingRecord rows): card face, EPName, OptTime and Status.
 */
public class CPRecordAdapter extends SimpleAdapter {
    /**
     * This is the same list handed to super. It is kept so getView can reach EPID, which is not
     * among the mapped keys.
     */
    private ArrayList<HashMap<String, String>> data;

    public CPRecordAdapter(Context context, ArrayList<HashMap<String, String>> data) {
        super(context, data, R.layout.cp_record_item, new String[]{"EPName", "OptTime", "Status"},
                new int[]{R.id.cp_record_item_name, R.id.cp_record_item_time,
                        R.id.cp_record_item_status});
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // super binds the text fields and reuses convertView. The picture is set afterwards so it
        // replaces whatever image a recycled row still showed.
        View view = super.getView(position, convertView, parent);
        CardPackageAdapter.setCardPic((ImageView) view.findViewById(R.id.cp_record_item_pic),
                data.get(position).get("EPID"));
        return view;
    }
}

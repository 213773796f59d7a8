/*
 * Lets SimpleAdapter bind each row from a caller-chosen layout and key mapping. It adds an unsign
 * button per row, and a tap reports the row's adapter position to a single listener.
 */
package com.lanmenix.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import com.lanmenix.scp50.R;

import java.util.List;
import java.util.Map;

/**
 * The bound bank cards, each with an unsign button (bank_card_list_item_unsign).
 */
public class CampusNetBankAdapter extends SimpleAdapter implements View.OnClickListener {
    private OnUnSignedBtnClickedListener listener;

    /**
     * Receives the adapter position of the row whose unsign button was tapped.
     */
    public interface OnUnSignedBtnClickedListener {
        void onUnSignedBtnClicked(int position);
    }

    /**
     * The layout given by resource must contain bank_card_list_item_unsign, because getView looks
     * it up on every row.
     */
    public CampusNetBankAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
                                String[] from, int[] to, OnUnSignedBtnClickedListener listener) {
        super(context, data, resource, from, to);
        this.listener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        View btn = view.findViewById(R.id.bank_card_list_item_unsign);
        // The position is re-tagged on each bind since convertView may have belonged to another
        // row.
        btn.setTag(position);
        btn.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // One listener serves all rows; the tag set in getView tells them apart.
        listener.onUnSignedBtnClicked((int) v.getTag());
    }
}

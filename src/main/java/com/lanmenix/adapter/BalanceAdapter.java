/*
 * Shows one row per balance entry, filling card name, wallet name, money and unit text from each
 * map's CardName, WalletName, WalletMoney and Unit values. Row views are reused through a Holder
 * stored in the view tag, so findViewById runs only when a row is first inflated.
 */
package com.lanmenix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanmenix.scp50.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BalanceAdapter extends BaseAdapter {
    private ArrayList<HashMap<String, String>> data;
    private LayoutInflater inflater;

    /**
     * The list is kept as passed, so the caller's changes appear after notifyDataSetChanged.
     */
    public BalanceAdapter(Context context, ArrayList<HashMap<String, String>> data) {
        this.data = data;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the map, so callers needing the data must read it from
        // the list they passed in.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder listItem;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.balance_list_item, parent, false);
            listItem = new Holder();
            listItem.cardName = convertView.findViewById(R.id.balance_list_item_card_name);
            listItem.walletName = convertView.findViewById(R.id.balance_list_item_wallet_name);
            listItem.money = convertView.findViewById(R.id.balance_list_item_money);
            listItem.unit = convertView.findViewById(R.id.balance_list_item_unit);
            convertView.setTag(listItem);
        } else {
            listItem = (Holder) convertView.getTag();
        }

        // A missing key yields null, which a TextView shows as empty text.
        Map<String, String> cardData = data.get(position);
        listItem.cardName.setText(cardData.get("CardName"));
        listItem.walletName.setText(cardData.get("WalletName"));
        listItem.money.setText(cardData.get("WalletMoney"));
        listItem.unit.setText(cardData.get("Unit"));

        return convertView;
    }

    private static class Holder {
        private TextView cardName;
        private TextView walletName;
        private TextView money;
        private TextView unit;
    }
}

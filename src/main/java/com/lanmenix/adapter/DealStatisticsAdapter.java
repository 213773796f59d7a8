/*
 * Drives a RecyclerView from one flat list of maps, where each map's Type string picks both the
 * view type and the layout. Header rows show a category title and Money and stop there. All other
 * rows show a name and Money. The chart row also feeds the whole consumeData list to its pie
 * chart. DealStatisticsDecoration reads the same view types to space and divide the rows.
 */
package com.lanmenix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lanmenix.scp50.R;
import com.lanmenix.widget.SumPieChart;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The month summary, row kind by "Type": 2 a category header (CategoryID 1 consume, 2 recharge,
 * 3 subsidy, 4 transfer, 5 wallet count) with its Money; 0 the first consume item under the pie
 * chart of all consume items; 1 a recharge item with its Icon; 3 any other item; 4 a wallet count
 * (WalletName). Items show TypeName and Money.
 */
public class DealStatisticsAdapter extends RecyclerView.Adapter<DealStatisticsAdapter.Holder> {
    /**
     * These are package-private so DealStatisticsDecoration can compare view types. Type 3 has no
     * constant: it gets the item layout and never an icon.
     */
    static final int TYPE_CHART = 0;
    static final int TYPE_RECHARGE = 1;
    static final int TYPE_HEADER = 2;
    static final int TYPE_WALLET = 4;
    private Context context;
    /**
     * Used only by the chart row's pie. It is separate from listData, which decides the rows.
     */
    private ArrayList<HashMap<String, String>> consumeData;
    private ArrayList<HashMap<String, String>> listData;

    public DealStatisticsAdapter(Context context, ArrayList<HashMap<String, String>> consumeData,
                                 ArrayList<HashMap<String, String>> listData) {
        this.context = context;
        this.consumeData = consumeData;
        this.listData = listData;
    }

    @Override
    public int getItemViewType(int position) {
        // Type must be a decimal integer string. A missing or non-numeric value makes
        // Integer.parseInt throw NumberFormatException.
        return Integer.parseInt(listData.get(position).get("Type"));
    }

    @Override
    public int getItemCount() {
        return listData.size();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layout;
        // Only the header and chart types have their own layouts; types 1, 3 and 4 share
        // deal_statistics_item.
        if (viewType == TYPE_HEADER) {
            layout = R.layout.deal_statistics_header;
        } else if (viewType == TYPE_CHART) {
            layout = R.layout.deal_statistics_chart;
        } else {
            layout = R.layout.deal_statistics_item;
        }
        return new Holder(LayoutInflater.from(context).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        HashMap<String, String> data = listData.get(position);
        int type = getItemViewType(position);
        if (type == TYPE_HEADER) {
            // For example, CategoryID 2 picks titles[1]. An id outside 1..titles.length leaves the
            // title blank instead of throwing.
            String[] titles = context.getResources().getStringArray(R.array.deal_statistics_categories);
            int category = Integer.parseInt(data.get("CategoryID"));
            holder.name.setText(category >= 1 && category <= titles.length ? titles[category - 1] : "");
            holder.money.setText(data.get("Money"));
            // Returning here means a header layout needs only the name and money views.
            return;
        }
        if (type == TYPE_CHART) {
            // The pie gets names and values in consumeData order; for example, three consume maps
            // give two three-element arrays.
            String[] names = new String[consumeData.size()];
            String[] values = new String[consumeData.size()];
            for (int i = 0; i < names.length; i++) {
                names[i] = consumeData.get(i).get("TypeName");
                values[i] = consumeData.get(i).get("Money");
            }
            // The chart row then falls through, so it also shows its own map's TypeName and Money,
            // and its layout must hold the item icon, name and money views.
            holder.chart.setData(names, values);
        }
        // Wallet-count rows are labelled by WalletName; every other type uses TypeName.
        holder.name.setText(data.get(type == TYPE_WALLET ? "WalletName" : "TypeName"));
        holder.money.setText(data.get("Money"));
        String icon = data.get("Icon");
        // Icon holds a drawable resource id as a decimal string. Recharge rows without an Icon
        // hide the view, since a reused holder may still show the previous row's icon.
        if (type == TYPE_RECHARGE && icon != null) {
            holder.icon.setImageResource(Integer.parseInt(icon));
            holder.icon.setVisibility(View.VISIBLE);
        } else {
            holder.icon.setVisibility(View.GONE);
        }
    }

    /**
     * Each view is looked up by id whatever the layout, so ids a layout lacks stay null. For
     * example, chart is non-null only for the chart layout.
     */
    static class Holder extends RecyclerView.ViewHolder {
        private ImageView icon;
        private TextView name;
        private TextView money;
        private SumPieChart chart;

        private Holder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.deal_statistics_item_icon);
            name = itemView.findViewById(R.id.deal_statistics_item_name);
            money = itemView.findViewById(R.id.deal_statistics_item_money);
            chart = itemView.findViewById(R.id.deal_statistics_chart_pie);
        }
    }
}

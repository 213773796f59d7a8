/*
 * Shows a grid of entries from listData, each with a name and a picture, followed by one footer
 * row that reports loading progress and spans two columns. Pictures are looked up in an LRU bitmap
 * cache keyed by EPID. On a miss, the adapter fetches picture data through DataAccess.getCardPic
 * and decodes it in a background AsyncTask. That task stores the bitmap in the cache and redraws
 * the image view only if the view still shows the same position. The footer text and progress-bar
 * visibility live in two fields that loading, loadFinish, loadError and hideFooter set before
 * refreshing every row, and tapping an entry opens ApplyEpCard with its EPID and EPName.
 */
package com.lanmenix.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanmenix.dao.DataAccess;
import com.lanmenix.scp50.ApplyEpCard;
import com.lanmenix.scp50.R;
import com.lanmenix.util.BitmapManager;

import java.util.ArrayList;
import java.util.HashMap;

public class AddEpCardAdapter extends RecyclerView.Adapter {
    /**
     * Static so the static DecodeDataTask and setImageFormCache can reach it. Each constructor
     * call replaces it with a new, empty cache that every adapter instance then shares.
     */
    private static BitmapCache cache;
    private Context context;
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_FOOT = 1;
    private ArrayList<HashMap<String, String>> listData;
    /**
     * Visibility applied to the footer's progress bar on each bind; it starts visible to match the
     * initial is_loading message.
     */
    private int footBarVisibility = View.VISIBLE;
    private String footerMsg;

    /**
     * The list is kept as passed, so the caller can append to it and then call a notify method or
     * one of the footer methods to show the new rows.
     */
    public AddEpCardAdapter(Context context, ArrayList<HashMap<String, String>> listData) {
        this.context = context;
        this.listData = listData;
        footerMsg = context.getString(R.string.is_loading);
        cache = new BitmapCache();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        RecyclerView.ViewHolder viewHolder;
        if (viewType == TYPE_ITEM) {
            View view = inflater.inflate(R.layout.add_ep_card_item, parent, false);
            viewHolder = new ItemHolder(view);
        } else {
            View view = inflater.inflate(R.layout.list_foot, parent, false);
            viewHolder = new FooterHolder(view);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        switch (viewType) {
            case TYPE_ITEM:
                HashMap<String, String> data = listData.get(position);
                ItemHolder itemHolder = (ItemHolder) holder;
                // Both the row and the image view are tagged with the position. onClick reads the
                // row tag, and the image tag lets a late decode result detect that the view was
                // rebound.
                itemHolder.parent.setTag(position);
                itemHolder.name.setText(data.get("EPName"));
                itemHolder.pic.setTag(position);
                String epid = data.get("EPID");
                // A cache miss already sets the placeholder drawable, so a reused view does not
                // keep showing another entry's bitmap while decoding runs.
                boolean isLoadCache = setImageFormCache(itemHolder.pic, epid);
                if (!isLoadCache) {
                    String state = DataAccess.getCardPic(epid);
                    if (state != null) {
                        // Arguments are positional (EPID, picture data, position, target view),
                        // and DecodeDataTask reads them by these indices.
                        new DecodeDataTask().execute(epid, state, position, itemHolder.pic);
                    } else {
                        itemHolder.pic.setImageResource(R.drawable.card_detail);
                    }
                }
                break;
            case TYPE_FOOT:
                FooterHolder footerHolder = (FooterHolder) holder;
                footerHolder.msg.setText(footerMsg);
                footerHolder.progressBar.setVisibility(footBarVisibility);
                break;
        }
    }

    @Override
    public int getItemCount() {
        // One extra row for the footer, so an empty list still gives a count of 1 with just the
        // footer.
        return listData.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        int viewType;
        // The footer sits at index listData.size(); e.g. with 5 entries, positions 0 to 4 are
        // items and 5 is the footer.
        if (position == listData.size()) {
            viewType = TYPE_FOOT;
        } else {
            viewType = TYPE_ITEM;
        }

        return viewType;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // The cast means the RecyclerView must use a GridLayoutManager or none at all; another
        // manager type throws ClassCastException here.
        GridLayoutManager manager = (GridLayoutManager) recyclerView.getLayoutManager();
        if (manager == null) {
            return;
        }
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The footer takes 2 spans so it fills a whole row in a two-column grid, while
                // items take 1.
                if (position == listData.size()) {
                    return 2;
                }
                return 1;
            }
        });
    }

    /**
     * Each footer method changes only the two footer fields and then rebinds every row through
     * notifyDataSetChanged.
     */
    public void loadError(String msg) {
        footerMsg = msg;
        footBarVisibility = View.GONE;
        notifyDataSetChanged();
    }

    public void loadFinish() {
        footerMsg = context.getString(R.string.loading_complete);
        footBarVisibility = View.GONE;
        notifyDataSetChanged();
    }

    public void loading() {
        footerMsg = context.getString(R.string.is_loading);
        footBarVisibility = View.VISIBLE;
        notifyDataSetChanged();
    }

    public void hideFooter() {
        // An empty message with the bar gone leaves the footer row blank but still present, since
        // getItemCount always counts it.
        footerMsg = "";
        footBarVisibility = View.GONE;
        notifyDataSetChanged();
    }

    private class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private View parent;
        private ImageView pic;
        private TextView name;

        private ItemHolder(View itemView) {
            super(itemView);
            parent = itemView;
            pic = itemView.findViewById(R.id.add_ep_card_item_pic);
            name = itemView.findViewById(R.id.add_ep_card_item_name);
            parent.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position comes from the tag set in onBindViewHolder, so it matches the data last
            // bound to this row.
            int position = (int) v.getTag();
            Intent intent = new Intent(context, ApplyEpCard.class);
            HashMap<String, String> data = listData.get(position);
            intent.putExtra("EPID", data.get("EPID"));
            intent.putExtra("EPName", data.get("EPName"));
            context.startActivity(intent);
        }
    }

    private class FooterHolder extends RecyclerView.ViewHolder {
        private ProgressBar progressBar;
        private TextView msg;

        private FooterHolder(View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(R.id.list_footer_bar);
            msg = itemView.findViewById(R.id.list_footer_msg);
        }
    }

    /**
     * Returns true when a bitmap for epid is cached and shown; otherwise it shows the placeholder
     * and returns false.
     */
    private static boolean setImageFormCache(ImageView pic, String epid) {
        Bitmap bitmap = cache.get(epid);
        if (bitmap == null) {
            pic.setImageResource(R.drawable.card_detail);
            return false;
        } else {
            pic.setImageBitmap(bitmap);
        }
        return true;
    }

    /**
     * Static, so it holds no adapter reference and uses only the static cache and the values
     * passed in.
     */
    private static class DecodeDataTask extends AsyncTask<Object, Integer, Object[]> {

        @Override
        protected Object[] doInBackground(Object... params) {
            String epid = (String) params[0];
            Bitmap bitmap = BitmapManager.getBitmapByCompress((String) params[1]);
            // The bitmap is cached before returning, so later binds of the same EPID hit the
            // cache; calling put from the background thread works because LruCache synchronizes
            // its methods.
            cache.put(epid, bitmap);
            return new Object[]{epid, params[2], params[3]};
        }

        @Override
        protected void onPostExecute(Object[] result) {
            ImageView pic = (ImageView) result[2];
            int position = (int) result[1];
            // If the view has since been bound to another position, the result is not shown here,
            // but it stays in the cache for the next bind of that EPID.
            if (position != (int) pic.getTag()) {
                return;
            }
            String epid = (String) result[0];
            setImageFormCache(pic, epid);
        }
    }

    private class BitmapCache extends LruCache<String, Bitmap> {
        private BitmapCache() {
            // Capacity is one eighth of the VM's maximum heap in bytes, e.g. 32 MB for a 256 MB
            // heap; sizeOf counts each bitmap by its byte count so both use the same unit.
            super((int) (Runtime.getRuntime().maxMemory() / 8));
        }

        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    }
}

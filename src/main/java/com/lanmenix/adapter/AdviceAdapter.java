/*
 * Lists feedback messages, each with title, content, time, a status label, an optional reply area
 * and a nested grid of attached pictures. Each row's GridView owns its own AdviceItemAdapter,
 * created once with the row view and reused with it. Picture lists are looked up in the shared
 * BitmapCache by NewsNum. On a miss, the adapter loads the picture records through
 * DataAccess.getAdvicePics and decodes them in a DecodeDataTask. That task caches the list and
 * hands it to the nested adapter only if boundNews shows that adapter is still bound to the same
 * NewsNum.
 */
package com.lanmenix.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanmenix.dao.DataAccess;
import com.lanmenix.scp50.R;
import com.lanmenix.util.BitmapCache;
import com.lanmenix.util.BitmapManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 留言反馈适配器
 */
public class AdviceAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private ArrayList<HashMap<String, String>> itemData;
    private BitmapCache cache;
    private Activity context;
    /**
     * NewsNum each nested picture adapter is currently bound to.
     */
    private HashMap<AdviceItemAdapter, String> boundNews = new HashMap<>();

    public AdviceAdapter(Activity context, ArrayList<HashMap<String, String>> data) {
        itemData = data;
        inflater = LayoutInflater.from(context);
        this.context = context;
        // A shared instance, so decoded picture lists outlive any one adapter.
        cache = BitmapCache.getInstance();
    }

    @Override
    public int getCount() {
        return itemData.size();
    }

    @Override
    public Object getItem(int position) {
        return itemData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        AdviceItemAdapter imgsAdapter;

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.advice_item, parent, false);
            holder.titleTV = convertView.findViewById(R.id.advice_item_title);
            holder.contentTV = convertView.findViewById(R.id.advice_item_content);
            holder.timeTV = convertView.findViewById(R.id.advice_item_date);
            holder.statusTV = convertView.findViewById(R.id.advice_item_status);
            holder.picsGV = convertView.findViewById(R.id.advice_item_pics);
            holder.answerTV = convertView.findViewById(R.id.advice_item_answer);
            holder.answerTimeTV = convertView.findViewById(R.id.advice_item_reply_time);
            holder.replyArea = convertView.findViewById(R.id.advice_item_reply_area);

            // Created once per row view and recovered from the GridView on reuse, so the nested
            // adapter follows the recycled view, not the data position.
            imgsAdapter = new AdviceItemAdapter(context);
            holder.picsGV.setAdapter(imgsAdapter);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            imgsAdapter = (AdviceItemAdapter) holder.picsGV.getAdapter();
        }

        HashMap<String, String> oneItem = itemData.get(position);
        holder.titleTV.setText(oneItem.get("Title"));
        holder.contentTV.setText(oneItem.get("Content"));
        holder.timeTV.setText(oneItem.get("OptTime"));

        String statusVal = oneItem.get("Status");
        String picCountStr = oneItem.get("PicCount");
        // Without Status, only title, content and time are set, and the picture, status and reply
        // views are cleared.
        if (statusVal == null) {
            holder.picsGV.setVisibility(View.GONE);
            holder.statusTV.setText("");
            holder.replyArea.setVisibility(View.GONE);
            return convertView;
        }
        // PicCount is parsed as an int, so a value that is not a number throws
        // NumberFormatException out of getView.
        if (picCountStr != null && Integer.parseInt(picCountStr) > 0) {
            holder.picsGV.setVisibility(View.VISIBLE);
            updatePics(imgsAdapter, position, Integer.parseInt(picCountStr));
        } else {
            holder.picsGV.setVisibility(View.GONE);
        }
        // Status "3" shows the reply area with answer and answer time in the highlight colour; "1"
        // and any other value hide it and choose between the register and wait-for-reply labels.
        if (statusVal.equals("3")) {
            holder.replyArea.setVisibility(View.VISIBLE);
            holder.statusTV.setTextColor(Color.rgb(0xEC, 0x78, 0x5F));
            holder.statusTV.setText(R.string.replied);
            holder.answerTV.setText(oneItem.get("Answer"));
            holder.answerTimeTV.setText(oneItem.get("AnswerTime"));
        } else {
            holder.replyArea.setVisibility(View.GONE);
            holder.statusTV.setTextColor(Color.rgb(0x33, 0x33, 0x33));
            if (statusVal.equals("1")) {
                holder.statusTV.setText(R.string.register);
            } else {
                holder.statusTV.setText(R.string.wait_for_reply);
            }
        }

        return convertView;
    }

    /**
     * Records the row's NewsNum before loading, so a decode still running for the row's previous
     * NewsNum is ignored when it finishes.
     */
    private void updatePics(AdviceItemAdapter imgsAdapter, int position, int picCount) {
        if (picCount == 0) {
            imgsAdapter.updateData(null);
            return;
        }
        HashMap<String, String> advice = itemData.get(position);
        String newsNum = advice.get("NewsNum");
        boundNews.put(imgsAdapter, newsNum);
        // Cache entries come back as Object and are cast to the list type that DecodeDataTask
        // stores.
        ArrayList<HashMap<String, Object>> data = (ArrayList<HashMap<String, Object>>) cache.get(newsNum);
        if (data != null) {
            imgsAdapter.updateData(data);
        } else {
            // Clears the grid first so a reused row does not keep the previous message's pictures
            // while decoding.
            imgsAdapter.updateData(null);
            ArrayList<HashMap<String, String>> imgs = DataAccess.getAdvicePics(newsNum);
            // With no picture records there is nothing to decode, so the grid stays empty and
            // nothing is cached for this NewsNum.
            if (imgs.size() == 0) {
                return;
            }
            // Arguments by index: NewsNum, picture records, then the target nested adapter.
            new DecodeDataTask().execute(newsNum, imgs, imgsAdapter);
        }
    }

    private class ViewHolder {
        TextView titleTV;
        TextView contentTV;
        TextView timeTV;
        TextView statusTV;
        GridView picsGV;
        TextView answerTV;
        TextView answerTimeTV;
        LinearLayout replyArea;
    }

    private class DecodeDataTask extends AsyncTask<Object, Integer, Object[]> {
        @Override
        protected Object[] doInBackground(Object... params) {
            ArrayList<HashMap<String, String>> pics = (ArrayList<HashMap<String, String>>) params[1];
            String newsNum = (String) params[0];

            ArrayList<HashMap<String, Object>> data = new ArrayList<>();
            // A picture that throws while decoding is logged and skipped, so the list can be
            // shorter than the records; e.g. 3 records with one failure give 2 entries.
            for (HashMap<String, String> imgMap : pics) {
                try {
                    String picRes = imgMap.get("Pic");
                    Bitmap img = BitmapManager.getBitmapByCompress(picRes);
                    HashMap<String, Object> imgData = new HashMap<>();
                    imgData.put("PicId", imgMap.get("PicId"));
                    imgData.put("Pic", img);
                    data.add(imgData);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            cache.put(newsNum, data);
            return new Object[]{newsNum, params[2]};
        }

        @Override
        protected void onPostExecute(Object[] result) {
            String newsNum = (String) result[0];
            // The list is read back from the cache, and if the cache returns null nothing is
            // updated.
            ArrayList<HashMap<String, Object>> data = (ArrayList<HashMap<String, Object>>) cache.get(newsNum);
            if (data == null) {
                return;
            }
            AdviceItemAdapter imgsAdapter = (AdviceItemAdapter) result[1];
            // Drops the result when a recycled row has since bound this nested adapter to a
            // different NewsNum.
            if (!newsNum.equals(boundNews.get(imgsAdapter))) {
                return;
            }
            imgsAdapter.updateData(data);
        }
    }
}

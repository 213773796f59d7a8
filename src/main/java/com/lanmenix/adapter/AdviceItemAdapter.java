/*
 * Backs the picture grid of one feedback row: it holds maps whose "Pic" value is a Bitmap, shows
 * each in an ImageView and opens a PictureMagnifier for a tapped picture. The list changes only
 * through updateData, which copies the given entries and refreshes the grid.
 */
package com.lanmenix.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.lanmenix.popwindow.PictureMagnifier;
import com.lanmenix.scp50.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 留言反馈图片适配器
 */
public class AdviceItemAdapter extends BaseAdapter implements View.OnClickListener {
    private ArrayList<HashMap<String, Object>> picData;
    private LayoutInflater inflater;
    private Activity context;

    /**
     * Package-private; AdviceAdapter creates one per row view.
     */
    AdviceItemAdapter(Activity context) {
        picData = new ArrayList<>();
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override
    public int getCount() {
        return picData.size();
    }

    @Override
    public Object getItem(int position) {
        return picData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView pic;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.advice_pics_item, parent, false);
            pic = convertView.findViewById(R.id.advice_pics_item_pic);
            pic.setOnClickListener(this);
            // The row view's tag holds the ImageView for reuse, while the ImageView's own tag
            // holds its current position for onClick.
            convertView.setTag(pic);
        } else {
            pic = (ImageView) convertView.getTag();
        }

        HashMap<String, Object> data = picData.get(position);
        Bitmap img = (Bitmap) data.get("Pic");
        if (img != null) {
            pic.setImageBitmap(img);
        } else {
            // Clearing the drawable stops a reused view from showing an earlier picture when this
            // entry has no bitmap.
            pic.setImageDrawable(null);
        }
        pic.setTag(position);

        return convertView;
    }

    @Override
    public void onClick(View v) {
        // Ignores a click that arrives after updateData has emptied the list.
        if (picData.size() == 0) {
            return;
        }
        int pos = (int) v.getTag();
        HashMap<String, Object> data = picData.get(pos);
        Bitmap img = (Bitmap) data.get("Pic");
        if (img != null) {
            new PictureMagnifier(context, img).show();
        }
    }

    void updateData(ArrayList<HashMap<String, Object>> data) {
        // Copies into the existing list, so later changes to the caller's list do not show here;
        // null just empties the grid.
        picData.clear();
        if (data != null) {
            picData.addAll(data);
        }
        notifyDataSetChanged();
    }
}

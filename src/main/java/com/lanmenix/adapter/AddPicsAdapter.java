/*
 * Shows a list of bitmaps followed by one trailing "add" cell. Delete clicks hand the row's
 * position to the caller's listener, which is carried as the delete button's tag. The adapter
 * never removes a bitmap itself. It keeps the caller's list by reference, so the list's current
 * contents show after the caller notifies the adapter.
 */
package com.lanmenix.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.lanmenix.interfaces.OnPicDeletedListener;
import com.lanmenix.scp50.R;

import java.util.ArrayList;

/**
 * The pictures of an advice, each with a delete button, then one "add" cell at position
 * bitmaps.size().
 */
public class AddPicsAdapter extends BaseAdapter implements View.OnClickListener {
    /**
     * This is the caller's list, not a copy; getCount and getView read its current size, so the
     * add cell moves as the list grows or shrinks.
     */
    private ArrayList<Bitmap> bitmaps;
    private OnPicDeletedListener listener;
    private LayoutInflater inflater;

    public AddPicsAdapter(Context context, ArrayList<Bitmap> bitmaps, OnPicDeletedListener listener) {
        this.bitmaps = bitmaps;
        this.listener = listener;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // One extra row for the add cell. An empty list gives 1, which is just the add cell.
        return bitmaps.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        // The add cell has no bitmap, so its position yields null.
        return position < bitmaps.size() ? bitmaps.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.add_pics_item, parent, false);
        }
        ImageView pic = convertView.findViewById(R.id.add_pics_item_pic);
        View delete = convertView.findViewById(R.id.add_pics_item_delete);
        // A recycled view may come from either kind of row, so both branches set the delete
        // button's visibility explicitly.
        if (position == bitmaps.size()) {
            pic.setImageResource(android.R.drawable.ic_input_add);
            delete.setVisibility(View.GONE);
        } else {
            pic.setImageBitmap(bitmaps.get(position));
            delete.setVisibility(View.VISIBLE);
            // The tag is rewritten on every bind because a recycled view still carries the
            // position of the row it last showed.
            delete.setTag(position);
            delete.setOnClickListener(this);
        }
        return convertView;
    }

    @Override
    public void onClick(View v) {
        // Unboxes the Integer tag set in getView. The position reported is the one from the view's
        // last bind.
        listener.onPicDeleted((int) v.getTag());
    }
}

package com.lanmenix.popwindow;

import android.content.Context;
import android.os.Bundle;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.lanmenix.scp50.R;

import java.util.HashMap;
import java.util.List;

/**
 * A titled list to pick one row from. Rows bind like a SimpleAdapter (an ImageView takes a
 * resource id given as text); the caller's listener hears the click and dismisses the dialog.
 */
public class ChooseDialog extends BaseDialog {
    private String title;
    private SimpleAdapter adapter;
    private AdapterView.OnItemClickListener listener;

    public ChooseDialog(Context context, String title, int itemLayout,
                        List<HashMap<String, String>> data, String[] from, int[] to,
                        AdapterView.OnItemClickListener listener) {
        super(context);
        this.title = title;
        this.adapter = new SimpleAdapter(context, data, itemLayout, from, to);
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_dialog);
        TextView titleView = findViewById(R.id.choose_dialog_title);
        ListView listView = findViewById(R.id.choose_dialog_list);
        titleView.setText(title);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(listener);
    }
}

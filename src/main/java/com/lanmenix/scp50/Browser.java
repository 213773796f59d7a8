package com.lanmenix.scp50;

import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows a scanned text that is no card code (the "IDNo" extra); links in it open in a browser.
 */
public class Browser extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.browser);
        setTitleParams(getString(R.string.browser_title));
        TextView text = (TextView) findViewById(R.id.browser_text);
        text.setText(getIntent().getStringExtra("IDNo"));
    }
}

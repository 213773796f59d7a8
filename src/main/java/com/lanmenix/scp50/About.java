/*
 * Shows the about screen: sets the title and appends a fixed version string to the version label
 * already present in the layout.
 */
package com.lanmenix.scp50;

import android.os.Bundle;
import android.widget.TextView;

public class About extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        setTitleParams(getString(R.string.about));
        TextView version = (TextView) findViewById(R.id.about_version);
        version.append("5.1.20.0909");

    }

}

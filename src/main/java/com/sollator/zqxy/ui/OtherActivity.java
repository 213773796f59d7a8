/*
 * Shows only the activity_other layout; OtherChoseActivity starts it with a String "type" extra,
 * which this code never reads.
 */
package com.sollator.zqxy.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.sollator.zqxy.R;

public class OtherActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other);
    }

}

/*
 * Shows a failure screen with the title and message taken from the launching intent. The back
 * button, the title's back text and the system back key all call ActivityObservable.notifyChanged
 * with this activity, and onChangeFinished closes it.
 */
package com.lanmenix.scp50;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lanmenix.interfaces.OnChangeFinishedListener;
import com.lanmenix.util.ActivityObservable;

public class FailedActivity extends BaseActivity implements View.OnClickListener, OnChangeFinishedListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.failed);
        Button btBack = (Button) findViewById(R.id.failed_back);
        Intent intent = getIntent();
        setTitleParams(intent.getStringExtra("Title"), intent.getStringExtra("Msg"));
        btBack.setOnClickListener(this);
    }

    public void setTitleParams(String title, String msg) {
        TextView tvTitleBack = (TextView) findViewById(R.id.failed_title_back);
        TextView tvTitle = (TextView) findViewById(R.id.failed_title);
        TextView tvMsg = (TextView) findViewById(R.id.failed_msg);
        tvTitle.setText(title);
        tvTitleBack.setOnClickListener(this);
        tvMsg.setText(msg);
    }

    @Override
    public void onClick(View v) {
        ActivityObservable.getInstance().notifyChanged(this);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed runs before the notification, so the activity may already be
        // finishing when observers are told.
        super.onBackPressed();
        ActivityObservable.getInstance().notifyChanged(this);
    }

    @Override
    public void onChangeFinished() {
        // Closes this screen once the change handling reports it is finished.
        finish();
    }
}

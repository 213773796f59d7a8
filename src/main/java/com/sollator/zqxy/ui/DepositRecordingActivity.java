/*
 * Shows the deposit record screen, which only inflates its layout and sets the title bar text
 * "押金记录".
 */
package com.sollator.zqxy.ui;

import android.os.Bundle;

import com.sollator.zqxy.R;

public class DepositRecordingActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deposit_recording);
        initViews();
    }

    private void initViews() {
        initTitleBar("押金记录");
    }
}

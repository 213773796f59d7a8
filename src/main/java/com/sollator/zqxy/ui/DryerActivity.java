/*
 * Shows the dryer screen by inflating its layout and setting the title bar text through the
 * inherited initTitleBar.
 */
package com.sollator.zqxy.ui;

import android.os.Bundle;

import com.sollator.zqxy.R;

public class DryerActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dryer);
        setupTitleBar();
    }

    /**
     * 初始化标题
     */
    private void setupTitleBar() {
        initTitleBar("吹风机");
    }

}

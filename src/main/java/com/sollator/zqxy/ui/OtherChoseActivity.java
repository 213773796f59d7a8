/*
 * Lets the user reach a device by scanning a code or searching, with a different panel depending
 * on whether a device is saved. onCreate first binds the views. refreshBindState then reads the
 * saved device from the "adminInfo" preferences and shows either the bound panel with its name and
 * description or the unbound panel. setClickListeners then routes each control to
 * AdminCaptureActivity, SearchBratheDeviceActivity or OtherActivity. Both later steps rely on
 * initViews having filled the view fields first.
 */
package com.sollator.zqxy.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sollator.zqxy.R;
import com.sollator.zqxy.common.Common;
import com.sollator.zqxy.databean.DeviceInfo;
import com.sollator.zqxy.ui.admin.AdminCaptureActivity;

/**
 * 扫码搜索选择页
 *
 */
public class OtherChoseActivity extends BaseActivity {

    /** 已绑定布局 */
    private LinearLayout bindedLayout;
    /** 未绑定布局 */
    private LinearLayout unbindLayout;
    /** 设备地址 */
    private TextView projectAddressText;
    /** 设备位置(项目名称) */
    private TextView projectNameText;
    /** 扫码文字 */
    private TextView scanNameText;
    /** 未绑定-扫码文字 */
    private TextView unbindScanText;
    /** 未绑定-搜索文字 */
    private TextView unbindSearchText;
    /** 搜索布局 */
    private LinearLayout searchLayout;
    /** 扫码布局 */
    private LinearLayout scanLayout;
    /** 未绑定-扫码布局 */
    private LinearLayout scanLayout2;
    /** 界面布局 */
    private LinearLayout rootLayout;
    /** 设备状态图标 */
    private ImageView deviceStateImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drink_chose);
        initViews();
        // Runs after initViews because it writes to the view fields; it is called only here, so
        // the panel shows the saved device as of creation.
        refreshBindState();
        setClickListeners();
    }

    private void initViews() {
        initTitleBar("其他");
        bindedLayout = (LinearLayout) findViewById(R.id.layout_binded);
        unbindLayout = (LinearLayout) findViewById(R.id.layout_unbind);
        rootLayout = (LinearLayout) findViewById(R.id.layout_root);
        searchLayout = (LinearLayout) findViewById(R.id.bath_chose_search);
        scanLayout = (LinearLayout) findViewById(R.id.bath_chose_scan);
        scanLayout2 = (LinearLayout) findViewById(R.id.bath_chose_scan2);
        deviceStateImage = (ImageView) findViewById(R.id.device_state_img);
        projectAddressText = (TextView) findViewById(R.id.project_address);
        projectNameText = (TextView) findViewById(R.id.project_name);
        scanNameText = (TextView) findViewById(R.id.chose_scan_name);
        unbindScanText = (TextView) findViewById(R.id.unbind_scan);
        unbindSearchText = (TextView) findViewById(R.id.unbind_search);
        // The labels are set in code and override whatever text the layout gives these views.
        scanNameText.setText("扫码");
        unbindSearchText.setText("搜索");
        unbindScanText.setText("扫码");
    }

    /**
     * 刷新绑定状态
     */
    private void refreshBindState(){
        // A null result means no device is saved and selects the unbound panel. The background
        // image is set only in that branch, so the bound panel keeps the layout's own background.
        DeviceInfo deviceInfo = Common.getSaveWaterDeviceInfo(getSharedPreferences("adminInfo",MODE_PRIVATE));
        if(deviceInfo != null){
            bindedLayout.setVisibility(View.VISIBLE);
            unbindLayout.setVisibility(View.GONE);
            projectNameText.setText(deviceInfo.FJName);
            projectAddressText.setText(deviceInfo.DevDescript);
        }else {
            bindedLayout.setVisibility(View.GONE);
            unbindLayout.setVisibility(View.VISIBLE);
            rootLayout.setBackgroundResource(R.mipmap.chenjing_bg);
        }
    }

    /**
     * 初始化单击事件
     */
    private void setClickListeners(){
        //未绑定-扫码
        scanLayout2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(OtherChoseActivity.this,AdminCaptureActivity.class);
                // Both scan entries send the same int capture_type 4, so bound and unbound scans
                // reach AdminCaptureActivity identically.
                intent.putExtra("capture_type", 4);
                startActivity(intent);
            }
        });
        //已绑定-扫码
        scanLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(OtherChoseActivity.this,AdminCaptureActivity.class);
                intent.putExtra("capture_type", 4);
                startActivity(intent);
            }
        });
        //搜索
        searchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Search passes the same int capture_type 4 as the two scan entries, so the
                // receiving screen can read it the same way.
                Intent intent = new Intent(OtherChoseActivity.this,SearchBratheDeviceActivity.class);
                intent.putExtra("capture_type", 4);
                startActivity(intent);
            }
        });
        //切换
        deviceStateImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(OtherChoseActivity.this,OtherActivity.class);
                // Unlike the other entries, this extra is the String "4" under the key "type", so
                // a reader must fetch it as a String, not an int.
                intent.putExtra("type", "4");
                startActivity(intent);
                // Finishing removes this chooser from the back stack, so pressing back in
                // OtherActivity does not return here.
                finish();;
            }
        });
    }

}

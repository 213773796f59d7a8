/*
 * Lets the user start drinking water. It shows either the drink device already stored in
 * preferences or a prompt to find one, and it opens the search or scan screens. onCreate binds the
 * views, then loads data, then sets the listeners, and that order matters because initData and
 * setListeners use the views found in initViews. Tapping the device image sets state to 1 and asks
 * the server for the stored device by its MAC. A successful reply rewrites the stored device
 * entries in preferences and hands the device to Bath2Activity, closing this screen; a failed
 * request resets the order and query panels instead.
 */
package com.sollator.zqxy.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.sollator.zqxy.R;
import com.sollator.zqxy.AppConfig;
import com.sollator.zqxy.common.Common;
import com.sollator.zqxy.databean.DeviceInfo;
import com.sollator.zqxy.databean.WashingOrderBean;
import com.sollator.zqxy.response.PublicArrayData;
import com.sollator.zqxy.ui.admin.AdminCaptureActivity;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DrinkChoseActivity extends BaseActivity {

    /**
     * Read from preferences in initData; a null value selects the unbound panel, and the
     * device-image tap reads its devMac for the lookup.
     */
    private DeviceInfo deviceInfo;
    LinearLayout unbindLayout, bindedLayout, queryLayout2, washingOrderItem2, washingOrderItem, queryLayout, scanLayout2, searchLayoutWashing, scanLayout;
    FrameLayout queryLayoutFrame;
    LinearLayout searchLayout;
    TextView unbindSearchText, unbindScanText, deviceTypeName,searchText, scanName;
    FrameLayout bindQueryLayout;
    ImageView bindSearchIcon, bindScanIcon, unbindSearchIcon, unbindScanIcon, deviceStateImg;
    /**
     * Stays 0 until the device image is tapped, then stays 1 for the rest of this screen's life;
     * showWaitDialog only shows the dialog once it is 1.
     */
    private int state = 0;

    TextView projectName, projectAddress, yuyueAddress, orderTime, yuyueAddress2, orderTime2;
    LinearLayout rootLayout;

    /**
     * Cleared to null when the device request fails; no other code in this class assigns it.
     */
    private WashingOrderBean washingOrder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the bath selection layout; initData relabels its texts and icons so it reads as a
        // drinking-water screen.
        setContentView(R.layout.activity_bath_chose);
        initViews();
        initData();
        setListeners();
    }

    private void initViews() {
        initTitleBar("饮水");
        unbindLayout = (LinearLayout) findViewById(R.id.layout_unbind);
        bindedLayout = (LinearLayout) findViewById(R.id.layout_binded);
        queryLayout2 = (LinearLayout) findViewById(R.id.bath_chose_query2);
        washingOrderItem2 = (LinearLayout) findViewById(R.id.washing_order_item2);
        washingOrderItem = (LinearLayout) findViewById(R.id.washing_order_item);
        queryLayout = (LinearLayout) findViewById(R.id.bath_chose_query);
        scanLayout2 = (LinearLayout) findViewById(R.id.bath_chose_scan2);
        deviceStateImg = (ImageView) findViewById(R.id.device_state_img);
        searchLayoutWashing = (LinearLayout) findViewById(R.id.washing_chose_search);
        scanLayout = (LinearLayout) findViewById(R.id.washing_chose_scan);
        projectName = (TextView) findViewById(R.id.project_name);
        projectAddress = (TextView) findViewById(R.id.project_address);
        rootLayout = (LinearLayout) findViewById(R.id.layout_root);
        yuyueAddress = (TextView) findViewById(R.id.washing_yuyue_address);
        orderTime = (TextView) findViewById(R.id.order_time);
        yuyueAddress2 = (TextView) findViewById(R.id.washing_yuyue_address2);
        orderTime2 = (TextView) findViewById(R.id.order_time2);
        searchLayout = (LinearLayout) findViewById(R.id.bath_chose_search_layout);
        queryLayoutFrame = (FrameLayout) findViewById(R.id.bath_chose_query_layout);
        unbindSearchText = (TextView) findViewById(R.id.bath_unbind_search);
        unbindScanText = (TextView) findViewById(R.id.bath_unbind_scan);
        deviceTypeName = (TextView) findViewById(R.id.bath_chose_device_type_name);
        searchText = (TextView) findViewById(R.id.bath_chose_search);
        scanName = (TextView) findViewById(R.id.chose_scan_name);
        bindQueryLayout = (FrameLayout) findViewById(R.id.bath_bind_query_layout);
        bindSearchIcon = (ImageView) findViewById(R.id.bath_bind_search_icon);
        bindScanIcon = (ImageView) findViewById(R.id.bath_bind_scan_icon);
        unbindSearchIcon = (ImageView) findViewById(R.id.bath_unbind_search_icon);
        unbindScanIcon = (ImageView) findViewById(R.id.bath_unbind_scan_icon);

    }

    private void initData() {
        // prefs and userInfo are inherited fields set here and read later by loadDeviceInfo, so
        // initData must run before any tap can start a request.
        prefs = getSharedPreferences("adminInfo", Context.MODE_PRIVATE);
        deviceInfo = Common.getBindDrinkDeviceInfo(prefs);
        userInfo = Common.getUserInfo(prefs);
        // With a stored device, the bound panel shows its project name and description; without
        // one, the unbound panel and the plain background are shown.
        if (deviceInfo != null) {
            unbindLayout.setVisibility(View.GONE);
            bindedLayout.setVisibility(View.VISIBLE);
            projectName.setText(deviceInfo.PrjName);
            projectAddress.setText(deviceInfo.DevDescript);
        } else {
            unbindLayout.setVisibility(View.VISIBLE);
            bindedLayout.setVisibility(View.GONE);
            rootLayout.setBackgroundResource(R.mipmap.chenjing_bg);
        }

        // Both query frames start hidden whatever the binding state; only the request-failure path
        // makes the query layouts visible again.
        queryLayoutFrame.setVisibility(View.GONE);
        bindQueryLayout.setVisibility(View.GONE);

        unbindSearchText.setText("搜索饮水");
        unbindScanText.setText("扫码饮水");
        deviceTypeName.setText("我的饮水机");
        searchText.setText("搜索饮水");
        scanName.setText("扫码饮水");

        // Icons for both panels are set even though only one panel is visible, so neither panel
        // needs further setup later.
        deviceStateImg.setImageDrawable(getResources().getDrawable(R.mipmap.start_water_normal));
        bindSearchIcon.setImageDrawable(getResources().getDrawable(R.mipmap.chose_search_drink));
        bindScanIcon.setImageDrawable(getResources().getDrawable(R.mipmap.chose_scan_drink));
        unbindSearchIcon.setImageDrawable(getResources().getDrawable(R.mipmap.chose_search_drink));
        unbindScanIcon.setImageDrawable(getResources().getDrawable(R.mipmap.chose_scan_drink));
    }


    /**
     * Suppresses the inherited wait dialog until the user has tapped the device image; any call
     * made before that shows nothing.
     */
    @Override
    public void showWaitDialog() {
        if (state == 1)
            super.showWaitDialog();
    }

    private void setListeners() {

        // Starts the device lookup with the MAC of the device read in initData.
        deviceStateImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                state = 1;
                loadDeviceInfo(deviceInfo.devMac);
            }
        });

        // Two scan entries and two search entries open the same two activities with the same
        // capture_type 5, so each pair behaves identically.
        scanLayout2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 跳转到扫描界面
                Intent intent = new Intent(DrinkChoseActivity.this, AdminCaptureActivity.class);
                intent.putExtra("capture_type", 5);
                startActivity(intent);
            }
        });

        searchLayoutWashing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DrinkChoseActivity.this, SearchBratheDeviceActivity.class);
                intent.putExtra("capture_type", 5);
                startActivity(intent);
            }
        });

        scanLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 跳转到扫描界面
                Intent intent = new Intent(DrinkChoseActivity.this, AdminCaptureActivity.class);
                intent.putExtra("capture_type", 5);
                startActivity(intent);
            }
        });

        searchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DrinkChoseActivity.this, SearchBratheDeviceActivity.class);
                intent.putExtra("capture_type", 5);
                startActivity(intent);
            }
        });
    }

    /**
     * Queries the deviceInfo endpoint for one device by MAC within the user's project, sending
     * deviceID_List as "0" alongside deviceMac_List; loginCode joins phone and login code with a
     * comma, so phone P and code C give "P,C".
     */
    private void loadDeviceInfo(String devceID) {
        HttpUrl.Builder urlBuilder = HttpUrl.parse(Common.BASE_URL + "deviceInfo").newBuilder();
        urlBuilder.addQueryParameter("deviceID_List", "0");
        urlBuilder.addQueryParameter("PrjID", String.valueOf(userInfo.PrjID));
        urlBuilder.addQueryParameter("deviceMac_List", devceID);
        urlBuilder.addQueryParameter("loginCode", String.format("%s,%s", userInfo.TelPhone, userInfo.loginCode));
        urlBuilder.addQueryParameter("phoneSystem", "Android");
        urlBuilder.addQueryParameter("version", AppConfig.version);
        urlBuilder.addQueryParameter("secretToken", AppConfig.secretToken);

        // A new client with 12-second connect, write and read timeouts is built for every call;
        // its hostname verifier delegates to the platform's default HttpsURLConnection verifier.
        Request request = new Request.Builder().url(urlBuilder.build()).get().build();
        //添加https支持
        OkHttpClient client = new OkHttpClient.Builder().connectTimeout(12, TimeUnit.SECONDS)
                .writeTimeout(12, TimeUnit.SECONDS)
                .readTimeout(12, TimeUnit.SECONDS)
                .hostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                    }
                }).build();
        // enqueue runs the request off the main thread; both callbacks return to the UI thread
        // through runOnUiThread because they change views and fields.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On failure both order items are hidden, both query layouts are shown,
                        // and any order is dropped.
                        washingOrderItem2.setVisibility(View.GONE);
                        washingOrderItem.setVisibility(View.GONE);

                        queryLayout.setVisibility(View.VISIBLE);
                        queryLayout2.setVisibility(View.VISIBLE);


                        washingOrder = null;
                    }
                });

            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // The body is read fully here on the OkHttp thread, so the UI thread only parses
                // an in-memory string.
                final String json = response.body().string();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Gson gson = new Gson();
                        PublicArrayData data;
                        try {
                            // Malformed JSON ends handling silently, with no view change and no
                            // message.
                            data = gson.fromJson(json, PublicArrayData.class);
                        } catch (JsonParseException e) {
                            return;
                        }
                        // Only error_code "0" goes on; any other code, a null parse result or an
                        // empty device list leaves the screen unchanged.
                        if (data != null && "0".equals(data.error_code)) {
                            // 查询成功
                            Type type = new TypeToken<ArrayList<DeviceInfo>>() {
                            }.getType();
                            ArrayList<DeviceInfo> deviceInfos = gson.fromJson(data.data, type);
                            if (deviceInfos != null && deviceInfos.size() > 0) {
                                // Only the first returned device is used.
                                DeviceInfo deviceInfo = deviceInfos.get(0);
                                SharedPreferences.Editor editor = prefs.edit();
                                // Both keys carry the user's phone as a suffix, so each user keeps
                                // a separate drink device and last-used device; both are set to
                                // the same JSON.
                                editor.putString("user_drink" + Common.getUserPhone(prefs), gson.toJson(deviceInfo));
                                editor.putString("last_use_device" + Common.getUserPhone(prefs), gson.toJson(deviceInfo));
                                // commit writes synchronously, so both values are stored before
                                // the next screen is started.
                                editor.commit();
                                Intent intent = new Intent(DrinkChoseActivity.this, Bath2Activity.class);
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("DeviceInfo", deviceInfo);
                                intent.putExtras(bundle);
                                startActivity(intent);
                                // Finishing removes this chooser from the back stack, so Back from
                                // Bath2Activity does not return here.
                                DrinkChoseActivity.this.finish();
                            }
                        }
                    }
                });
            }
        });
    }

}

/*
 * Bath entry screen that shows either a bound or an unbound layout depending on whether a bath
 * device is stored in the "adminInfo" preferences, and shows any pending order with a minute
 * countdown. initData reads the stored device and user, then loadWashingOrder fetches the order;
 * an order whose big type id is 4 and has seconds left fills both order panels and starts a
 * Handler countdown that reloads the order when it reaches zero. Tapping the device image queries
 * that device by MAC, stores the result, opens Bath2Activity and closes this screen. An EventBus
 * "washing_order_ok" string also triggers a reload, and the other entries open the scan, search
 * and query screens.
 */
package com.sollator.zqxy.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sollator.zqxy.AppConfig;
import com.sollator.zqxy.R;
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

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class BathChoseActivity extends BaseActivity {

	LinearLayout unbindLayout;
	LinearLayout bindedLayout;
	LinearLayout queryLayout2;
	LinearLayout washingOrderItem2Layout;
	LinearLayout washingOrderItemLayout;
	LinearLayout bathQueryLayout;
	LinearLayout scanLayout2;
	ImageView deviceStateImage;
	LinearLayout searchLayout;
	LinearLayout scanLayout;
	TextView projectNameText;
	TextView projectAddressText;
	LinearLayout rootLayout;
	TextView yuyueAddressText;
	TextView orderTimeText;
	TextView yuyueAddressText2;
	TextView orderTimeText2;

	LinearLayout bathSearchLayout;

	/**
	 * Read once in initData; null when no device is stored, which selects the unbound layout.
	 */
	private DeviceInfo boundDevice;
	/**
	 * Set from every successful order response, whatever its type, and cleared only when the
	 * device query fails; while non-null, taps on the order panels do nothing.
	 */
	private WashingOrderBean washingOrder;
	/**
	 * 标记是否点击了设备图标，为1时才显示等待对话框
	 */
	private int bindRequested = 0;
	
	/**
	 * Seconds left on the current order; counted down by message 1 and seeded from getHhastime in
	 * loadWashingOrder.
	 */
	private int remainingSeconds;
	
	/**
	 * Runs on the main thread, so it may touch views directly. Message 1 is one tick and
	 * reschedules itself one second later; message 2 reloads the order once the count reaches
	 * zero.
	 */
	private Handler countdownHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				// Decrements first, then refreshes the text only on whole minutes; the minute
				// value uses integer division. For example 185 seconds shows 3 at load, the first
				// tick (sent at once) makes 184, the text updates again at 180 (3) and 120 (2),
				// and at 0 it shows 0 and sends message 2.
				remainingSeconds--;
				if(remainingSeconds % 60 == 0){
					orderTimeText.setText((remainingSeconds / 60) + "分钟");
					orderTimeText2.setText((remainingSeconds / 60) + "分钟");
				}
				if(remainingSeconds > 0){
					Message message = countdownHandler.obtainMessage(1);
		            countdownHandler.sendMessageDelayed(message, 1000);
				}else{
					Message message = countdownHandler.obtainMessage(2);
		            countdownHandler.sendMessage(message);
		            // Drops any stray tick so no further countdown runs until a reload seeds a new
		            // one.
		            countdownHandler.removeMessages(1);
				}
				break;
			case 2:
				// 加载预约
	            loadWashingOrder();
				countdownHandler.removeMessages(2);
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bath_chose);
		initView();
		initData();
		bindListeners();
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onDestroy() {
		// Removing both message types stops pending ticks or reloads from updating views or
		// sending requests after the screen is gone.
		super.onDestroy();
		EventBus.getDefault().unregister(this);
		countdownHandler.removeMessages(1);
		countdownHandler.removeMessages(2);
	}
	
	/**
	 * EventBus subscriber for String events; only "washing_order_ok" reloads the order, other
	 * strings are ignored.
	 */
	@Subscribe
	public void eventMsg(String msg) {
	    if(msg.equals("washing_order_ok")){
	    	loadWashingOrder();
	    }
	}
	
	private void initView() {
		// 初始化标题栏
		initTitleBar("洗澡");
		unbindLayout = (LinearLayout) findViewById(R.id.layout_unbind);
		bindedLayout = (LinearLayout) findViewById(R.id.layout_binded);
		queryLayout2 = (LinearLayout) findViewById(R.id.bath_chose_query2);
		washingOrderItem2Layout = (LinearLayout) findViewById(R.id.washing_order_item2);
		washingOrderItemLayout = (LinearLayout) findViewById(R.id.washing_order_item);
		bathQueryLayout = (LinearLayout) findViewById(R.id.bath_chose_query);
		scanLayout2 = (LinearLayout) findViewById(R.id.bath_chose_scan2);
		deviceStateImage = (ImageView) findViewById(R.id.device_state_img);
		searchLayout = (LinearLayout) findViewById(R.id.washing_chose_search);
		scanLayout = (LinearLayout) findViewById(R.id.washing_chose_scan);
		projectNameText = (TextView) findViewById(R.id.project_name);
		projectAddressText = (TextView) findViewById(R.id.project_address);
		rootLayout = (LinearLayout) findViewById(R.id.layout_root);
		yuyueAddressText = (TextView) findViewById(R.id.washing_yuyue_address);
		orderTimeText = (TextView) findViewById(R.id.order_time);
		yuyueAddressText2 = (TextView) findViewById(R.id.washing_yuyue_address2);
		orderTimeText2 = (TextView) findViewById(R.id.order_time2);
		bathSearchLayout = (LinearLayout) findViewById(R.id.bath_chose_search_layout);
	}

	private void initData() {
		// The prefs field from BaseActivity is assigned here; queryDeviceByMac writes to it later,
		// so this must run before any device query.
		prefs = this.getSharedPreferences("adminInfo", Context.MODE_PRIVATE);
		boundDevice = Common.getBindBratheDeviceInfo(prefs);
		// userInfo supplies AccID, PrjID, phone and login code to both requests, so it must be set
		// before loadWashingOrder below.
		userInfo = Common.getUserInfo(prefs);
		if (boundDevice != null) {
			unbindLayout.setVisibility(View.GONE);
			bindedLayout.setVisibility(View.VISIBLE);
			projectNameText.setText(boundDevice.PrjName);
			projectAddressText.setText(boundDevice.DevDescript);
		} else {
			unbindLayout.setVisibility(View.VISIBLE);
			bindedLayout.setVisibility(View.GONE);
			rootLayout.setBackgroundResource(R.mipmap.chenjing_bg);
		}
		//加载预约
        loadWashingOrder();
	}

	@Override
	public void showWaitDialog() {
		// Requests only show the wait dialog after the device image has been tapped. bindRequested
		// is set to 1 there and not reset in this class, so from then on order reloads show it
		// too.
		if(bindRequested == 1){
	        super.showWaitDialog();
		}
    }

	private void bindListeners() {

		deviceStateImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reads boundDevice.devMac, which relies on a device having been stored;
				// boundDevice is null in the unbound case.
				bindRequested = 1;
				//请求设备
				queryDeviceByMac(boundDevice.devMac);
			}
		});

		scanLayout2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(BathChoseActivity.this, AdminCaptureActivity.class);
				intent.putExtra("capture_type", 4);
				startActivity(intent);
			}
		});

		searchLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(BathChoseActivity.this, SearchBratheDeviceActivity.class);
				intent.putExtra("capture_type", 4);
				startActivity(intent);
			}
		});

		scanLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(BathChoseActivity.this, AdminCaptureActivity.class);
				intent.putExtra("capture_type", 4);
				startActivity(intent);
			}
		});

		washingOrderItemLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The query screen opens only when no order object has been loaded yet.
				if(washingOrder != null){
					return;
				}
				startActivity(new Intent(BathChoseActivity.this, WashingQueryActivity.class)
						.putExtra("yuyue", "洗澡"));
			}
		});
		
		washingOrderItem2Layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(washingOrder != null){
					return;
				}
				startActivity(new Intent(BathChoseActivity.this, WashingQueryActivity.class)
						.putExtra("yuyue", "洗澡"));
			}
		});

		bathQueryLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(BathChoseActivity.this, WashingQueryActivity.class)
						.putExtra("yuyue", "洗澡"));
			}
		});

		queryLayout2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(BathChoseActivity.this, WashingQueryActivity.class)
						.putExtra("yuyue", "洗澡"));
			}
		});

		bathSearchLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(BathChoseActivity.this, SearchBratheDeviceActivity.class);
				intent.putExtra("capture_type", 4);
				startActivity(intent);
			}
		});
	}

	/**
	 * 根据mac查询设备
	 * 
	 * @param mac
	 *            设备mac
	 */
	private void queryDeviceByMac(String mac) {
		showWaitDialog();
		// loginCode is sent as "phone,code" joined by a comma, and deviceID_List is fixed at "0"
		// so the device is chosen by MAC.
		HttpUrl.Builder httpBuilder = HttpUrl.parse(Common.BASE_URL + "deviceInfo").newBuilder();
		httpBuilder.addQueryParameter("deviceID_List", "0");
		httpBuilder.addQueryParameter("PrjID", String.valueOf(userInfo.PrjID));
		httpBuilder.addQueryParameter("deviceMac_List", mac);
		httpBuilder.addQueryParameter("loginCode",
				String.format("%s,%s", userInfo.TelPhone, userInfo.loginCode));
		httpBuilder.addQueryParameter("phoneSystem", "Android");
		httpBuilder.addQueryParameter("version", AppConfig.version);
		httpBuilder.addQueryParameter("secretToken", AppConfig.secretToken);
		Request request = new Request.Builder().url(httpBuilder.build()).get().build();
		// A local client with the same 12-second timeouts and hostname check as the inherited
		// httpClient field, which it hides inside this method.
		OkHttpClient httpClient = new OkHttpClient.Builder().connectTimeout(12, TimeUnit.SECONDS)
				.writeTimeout(12, TimeUnit.SECONDS).readTimeout(12, TimeUnit.SECONDS)
				.hostnameVerifier(new HostnameVerifier() {
					@Override
					public boolean verify(String s, SSLSession sslSession) {
						return HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession);
					}
				}).build();
		httpClient.newCall(request).enqueue(new Callback() {
			
			@Override
			public void onFailure(Call call, IOException e) {
				// On failure the order panels are hidden, the query entries shown and washingOrder
				// cleared, so the order panels become tappable again.
				hideWaitDialog();
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						washingOrderItem2Layout.setVisibility(View.GONE);
						washingOrderItemLayout.setVisibility(View.GONE);
						bathQueryLayout.setVisibility(View.VISIBLE);
						queryLayout2.setVisibility(View.VISIBLE);
						washingOrder = null;
					}
				});
			}
			
			@Override
			public void onResponse(Call call, Response httpResponse) throws IOException {
				hideWaitDialog();
				// The body is read on OkHttp's callback thread and only the parsed result is
				// handled on the UI thread.
				final String body = httpResponse.body().string();
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Gson gson = new Gson();
						PublicArrayData response = gson.fromJson(body, PublicArrayData.class);
						// Only error_code "0" with a non-empty list acts; other codes or an empty
						// list leave the screen unchanged apart from the dismissed dialog.
						if (response.error_code.equals("0")) {
							Type type = new TypeToken<ArrayList<DeviceInfo>>() {
							}.getType();
							ArrayList<DeviceInfo> dataList = gson.fromJson(response.data, type);
							if (dataList != null && dataList.size() > 0) {
								DeviceInfo deviceInfo = dataList.get(0);
								SharedPreferences.Editor editor = prefs.edit();
								// The first device is saved under two keys, each suffixed with the
								// user's phone; commit writes synchronously before the next screen
								// opens.
								editor.putString("user_brathe" + Common.getUserPhone(prefs), gson.toJson(deviceInfo));
								editor.putString("last_use_device" + Common.getUserPhone(prefs), gson.toJson(deviceInfo));
								editor.commit();
								Intent intent = new Intent(BathChoseActivity.this, Bath2Activity.class);
								Bundle bundle = new Bundle();
								bundle.putSerializable("DeviceInfo", deviceInfo);
								intent.putExtras(bundle);
								startActivity(intent);
								// This screen closes, so returning from Bath2Activity does not
								// land here.
								finish();
							}
						}
					}
				});
			}
		});
	}
	
	private void loadWashingOrder(){
		showWaitDialog();
		HttpUrl.Builder httpBuilder = HttpUrl.parse(Common.BASE_URL + "getDevOrder").newBuilder();
		httpBuilder.addQueryParameter("AccID", String.valueOf(userInfo.AccID));
        httpBuilder.addQueryParameter("PrjID", String.valueOf(userInfo.PrjID));
        httpBuilder.addQueryParameter("loginCode",
                String.format("%s,%s", userInfo.TelPhone, userInfo.loginCode));
        httpBuilder.addQueryParameter("phoneSystem", "Android");
        httpBuilder.addQueryParameter("version", AppConfig.version);
        httpBuilder.addQueryParameter("secretToken", AppConfig.secretToken);
    	Request request=new Request.Builder().url(httpBuilder.build()).get().build();
    	OkHttpClient httpClient = new OkHttpClient.Builder()  
                .connectTimeout(12, TimeUnit.SECONDS)
                .writeTimeout(12, TimeUnit.SECONDS)
                .readTimeout(12, TimeUnit.SECONDS)
                .hostnameVerifier(new HostnameVerifier() {
					@Override
					public boolean verify(String s, SSLSession sslSession) {
						return HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession);
					}
				}) 
                .build();
    	httpClient.newCall(request).enqueue(new Callback() {
    		
    		
    		@Override
    		public void onResponse(Call call, Response httpResponse) throws IOException {
    			hideWaitDialog();
    			// Read off the main thread here, then parsed and applied on the UI thread below.
    			final String body = httpResponse.body().string();
                runOnUiThread(new Runnable() {
                	
					@Override
					public void run() {
						Gson gson = new Gson();
						washingOrder = gson.fromJson(body, WashingOrderBean.class);
						// Only orders whose big type id is 4 change the panels; other types leave
						// the current visibility as it was.
						if(washingOrder.getDevBigtypeId() == 4){
							washingOrderItem2Layout.setVisibility(View.VISIBLE);
							washingOrderItemLayout.setVisibility(View.VISIBLE);
							bathQueryLayout.setVisibility(View.GONE);
							queryLayout2.setVisibility(View.GONE);
							yuyueAddressText.setText(washingOrder.getDevtypeName());
							yuyueAddressText2.setText(washingOrder.getDevtypeName());
							orderTimeText.setText((washingOrder.getHhastime() / 60) + "分钟");
							orderTimeText2.setText((washingOrder.getHhastime() / 60) + "分钟");
							remainingSeconds = washingOrder.getHhastime();
							// Clears any tick already queued, so a reload while counting does not
							// start a second chain that would decrement twice per second.
							countdownHandler.removeMessages(1);
							// The first tick is sent without delay, so one second is taken off
							// immediately; zero or negative time hides the order panels and shows
							// the query entries again.
							if(remainingSeconds > 0){
								Message message = countdownHandler.obtainMessage(1);
					            countdownHandler.sendMessage(message);
							}else{
								washingOrderItemLayout.setVisibility(View.GONE);
								washingOrderItem2Layout.setVisibility(View.GONE);
								bathQueryLayout.setVisibility(View.VISIBLE);
								queryLayout2.setVisibility(View.VISIBLE);
							}
						}
					}
				});
    		}
    		
    		@Override
    		public void onFailure(Call call, IOException e) {
    			// A failed order load only dismisses the dialog; panels and washingOrder keep
    			// their previous state.
    			hideWaitDialog();
    		}
    	});
	}
}

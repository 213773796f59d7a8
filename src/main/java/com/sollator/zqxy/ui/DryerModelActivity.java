/*
 * Lets the user pick a paid usage mode for a dryer or charging device passed in the starting
 * intent, then passes that choice to EleUsingActivity. initViews runs once in onCreate to set up
 * the grid and the click handlers. initData runs on every onResume, rereading the user's balance
 * and fetching the mode list from the server into the shared adapter. A grid tap copies the tapped
 * entry into selectedModel, and the confirm button will not continue until one exists.
 */
package com.sollator.zqxy.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.sollator.zqxy.R;
import com.sollator.zqxy.AppConfig;
import com.sollator.zqxy.adapter.ModelAdapter;
import com.sollator.zqxy.common.Common;
import com.sollator.zqxy.databean.DeviceInfo;
import com.sollator.zqxy.databean.DryerModelBean;
import com.sollator.zqxy.databean.DryerModelEntity;
import com.sollator.zqxy.databean.WashingModelInfo;

import java.io.IOException;
import java.util.List;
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

public class DryerModelActivity extends BaseActivity implements View.OnClickListener{
	
	GridView gridView;
	TextView moneyText, noMoneyText, chooseText;
	Button confirmButton;
	
	private ModelAdapter adapter;
	
	private DeviceInfo deviceInfo;//设备
	/**
	 * Set only by a successful response with at least one entry; grid taps index into it by
	 * position.
	 */
	private List<DryerModelBean> modelList;
	/**
	 * Set by a grid tap and null until then, which the confirm button checks.
	 */
	private WashingModelInfo selectedModel;//选中的model
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_electricity_model);
		
		initViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Loading in onResume refreshes the balance and the mode list each time the screen comes
		// back to the front.
		initData();
	}

	@Override
	public void showWaitDialog(){
		super.showWaitDialog();
	}
	
	private void initData() {
		Bundle bundle = getIntent().getExtras();
		// The device arrives under the key "mDeviceInfo"; type id 7 gets the dryer prompt and 8
		// the charging prompt, and any other id keeps the layout's default text.
		deviceInfo = (DeviceInfo) bundle.getSerializable("mDeviceInfo");
		switch (deviceInfo.getDsbtypeid()) {
		case 7:
			chooseText.setText("请选择吹风机订单");
			break;
		case 8:
			chooseText.setText("请选择充电订单");
			break;
		}
		
		prefs = getSharedPreferences("adminInfo", Context.MODE_PRIVATE);
		userInfo = Common.getUserInfo(prefs);
		// The balance shown is AccMoney plus GivenAccMoney, formatted by Common.getShowMonty with
		// the yuan suffix.
		moneyText.setText(Common.getShowMonty(userInfo.AccMoney+userInfo.GivenAccMoney, getString(R.string.yuan1)));
		if (userInfo.GroupID == 1)
			noMoneyText.setVisibility(View.GONE);
		
		// Modes are requested for the device's project and its DevTypeID.
		HttpUrl.Builder urlBuilder = HttpUrl.parse(Common.BASE_URL + "xyms").newBuilder();
		urlBuilder.addQueryParameter("PrjID", String.valueOf(deviceInfo.PrjID));
		urlBuilder.addQueryParameter("devType", String.valueOf(deviceInfo.DevTypeID));
		urlBuilder.addQueryParameter("loginCode", String.format("%s,%s", userInfo.TelPhone, userInfo.loginCode));
		urlBuilder.addQueryParameter("phoneSystem","Android");
		urlBuilder.addQueryParameter("version", AppConfig.version);
		urlBuilder.addQueryParameter("secretToken", AppConfig.secretToken);

		Request request=new Request.Builder().url(urlBuilder.build()).get().build();
		//添加https支持
		OkHttpClient client = new OkHttpClient.Builder().connectTimeout(12, TimeUnit.SECONDS)
				.writeTimeout(12, TimeUnit.SECONDS)
				.readTimeout(12, TimeUnit.SECONDS)
				.hostnameVerifier(new HostnameVerifier() {
					@Override
					public boolean verify(String hostname, SSLSession session) {
						return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname,session);
					}
				}).build();
		client.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showToast("网络连接失败,请稍后重试");
					}
				});

			}

			@Override
			public void onResponse(Call call, final Response response) throws IOException {
				// A non-2xx status closes the response to release the connection and shows a
				// server-error toast without parsing the body.
				if (!response.isSuccessful()) {
					response.close();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showToast("服务器异常,请稍后重试");
						}
					});
					return;
				}
				final String json=response.body().string();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Gson gson = new Gson();
						DryerModelEntity entity = gson.fromJson(json, DryerModelEntity.class);
						// error_code "0" with entries fills the grid, "0" with no entries reports
						// that no mode is set, and any other code shows the server's message.
						if (entity.getError_code().equals("0")) {
							if (entity.getData() != null && entity.getData().size() > 0) {
								modelList = entity.getData();
								adapter.setData(modelList);
								gridView.setAdapter(adapter);
							} else {
								showToast("模式未设置!");
							}
						} else {
							showToast(entity.getMessage());
						}
					}
				});

			}
		});
	}
	
	private void initViews() {
		initTitleBar("模式选择");
		
		gridView = (GridView) findViewById(R.id.gv_model);
		moneyText = (TextView) findViewById(R.id.model_monney);
		noMoneyText = (TextView) findViewById(R.id.model_monney_no);
		confirmButton = (Button) findViewById(R.id.ele_model_btn);
		chooseText = (TextView) findViewById(R.id.ele_model_chose);
		
		noMoneyText.setOnClickListener(this);
		confirmButton.setOnClickListener(this);
		
		adapter = new ModelAdapter(this);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				DryerModelBean modelBean = modelList.get(position);
				// A fresh WashingModelInfo is copied field by field from the tapped entry because
				// the confirm step passes that type onward.
				selectedModel = new WashingModelInfo();
				selectedModel.setDescname(modelBean.getDescname());
				selectedModel.setDevtypeid(modelBean.getDevtypeid());
				selectedModel.setMoney(modelBean.getMoney());
				selectedModel.setTimes(modelBean.getTimes());
				selectedModel.setTypeid(modelBean.getTypeid());
				selectedModel.setTypename(modelBean.getTypename());
				selectedModel.setTypevalue(modelBean.getTypevalue());
				
				// PrjID is rewritten on every entry so only the tapped one holds "0": with three
				// entries and position 1 tapped, the values become "1", "0", "1", and
				// notifyDataSetChanged then redraws the grid.
				for (int i = 0; i < modelList.size(); i++) {
					modelList.get(i).setPrjID("1");
				}
				modelList.get(position).setPrjID("0");
				adapter.notifyDataSetChanged();
			}
		});
	}
	
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.model_monney_no) {
			finish();
		} else if (v.getId() == R.id.ele_model_btn) {
			// With no mode tapped the user is prompted and stays here; otherwise the mode goes to
			// EleUsingActivity under "model_chose" and this screen finishes.
			if (null == selectedModel) {
				showToast("请选择模式");
				return;
			}
			
			//跳转
			Intent intent = new Intent(this, EleUsingActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("model_chose", selectedModel);
			intent.putExtras(bundle);
			startActivity(intent);
			finish();
		}
	}
}

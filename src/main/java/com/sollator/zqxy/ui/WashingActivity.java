/*
 * Adds washing modes to the Bath2Activity device screen. loadModels fetches the modes for the
 * device's project and type from xyms into the grid, and a tap on a mode stores selectedModel and
 * shows its price. In READY a tap on the state asks the washer for the chosen mode's rate.
 * onRateWritten then starts the TimeView, records the payment and refreshes the account. When the
 * TimeView posts TIME_OVER on EventBus, the device is queried again, and onRecordTaken only stops
 * the timer.
 */
package com.sollator.zqxy.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.example.jooronjar.utils.CMDUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.sollator.zqxy.AppConfig;
import com.sollator.zqxy.R;
import com.sollator.zqxy.adapter.WashingModelAdapter;
import com.sollator.zqxy.common.Common;
import com.sollator.zqxy.databean.WashingModelInfo;
import com.sollator.zqxy.utils.DialogFactory;
import com.sollator.zqxy.widget.TimeView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

/**
 * A washer over Bluetooth ("DeviceInfo"): the modes of its type (xyms) in a grid; a chosen mode is
 * paid when the washer takes its rate (savexf, the mode's money) and runs for the mode's time on a
 * TimeView. When the time is up ("washingtimeover") the washer is queried again and its record
 * collected and acknowledged, as Bath2Activity does.
 */
public class WashingActivity extends Bath2Activity {
	private WashingModelAdapter modelAdapter;
	/**
	 * Null until xyms answers; grid positions index into this list, so it is replaced together
	 * with the adapter's data.
	 */
	private List<WashingModelInfo> models;
	private WashingModelInfo selectedModel;
	private TimeView timeView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		timeView = findViewById(R.id.washing_time);
		GridView grid = findViewById(R.id.gv_model);
		grid.setVisibility(View.VISIBLE);
		modelAdapter = new WashingModelAdapter(this);
		grid.setAdapter(modelAdapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectedModel = models.get(position);
				// The mode's money is parsed as an integer; a non-numeric value would throw here.
				billText.setText(Common.getShowMonty(Integer.parseInt(selectedModel.getMoney()), getString(R.string.yuan1)));
			}
		});
		loadModels();
		// Registered after super.onCreate and unregistered in onDestroy, so onEventMsg receives
		// events only while the screen exists.
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onDestroy() {
		EventBus.getDefault().unregister(this);
		// Stopped so the timer posts no TIME_OVER after the screen closes.
		timeView.stopTimer();
		super.onDestroy();
	}

	@Subscribe
	public void onEventMsg(String msg) {
		// Any other String event on the bus is ignored.
		if (TimeView.TIME_OVER.equals(msg)) {
			CMDUtils.chaxueshebei(bluetoothService, true);
		}
	}

	@Override
	protected String screenTitle() {
		return "洗衣";
	}

	@Override
	protected void onStateTapped() {
		// READY without a chosen mode retries loadModels if the earlier request left models null,
		// then asks for a mode.
		if (state == READY && selectedModel == null) {
			if (models == null) loadModels();
			showToast(getString(R.string.zqxy_choose_mode));
		} else if (state == READY) {
			// The mode's typeid is what the rate request uses.
			requestRate(selectedModel.getTypeid());
		} else if (state != IN_USE) {
			super.onStateTapped();
		}
	}

	@Override
	protected void onOwnUse(int remainSeconds) {
		show(IN_USE, getString(R.string.zqxy_washing));
		// Resumes the countdown from the remaining seconds when the washer is already running for
		// this user.
		timeView.setTime(remainSeconds);
	}

	@Override
	protected void onRateWritten() {
		show(IN_USE, getString(R.string.zqxy_washing));
		// Starts the countdown with the mode's times value, the same setTime that onOwnUse feeds
		// with remaining seconds.
		timeView.setTime(Integer.parseInt(selectedModel.getTimes()));
		// The mode's money is recorded here, at start, which is why onRecordTaken records nothing.
		saveConsume(Integer.parseInt(selectedModel.getMoney()));
		refreshAccountInfo();
	}

	/** A washer is paid when it starts, so the record only closes the use. */
	@Override
	protected void onRecordTaken(int money) {
		// The money argument is not used.
		timeView.stopTimer();
	}

	@Override
	protected String modelName() {
		// Null when no mode has been chosen.
		return selectedModel == null ? null : selectedModel.getTypename();
	}

	private void loadModels() {
		HttpUrl.Builder url = HttpUrl.parse(Common.BASE_URL + "xyms").newBuilder()
				.addQueryParameter("PrjID", String.valueOf(deviceInfo.PrjID))
				.addQueryParameter("devType", String.valueOf(deviceInfo.DevTypeID))
				.addQueryParameter("loginCode", userInfo.TelPhone + "," + userInfo.loginCode)
				.addQueryParameter("phoneSystem", "Android")
				.addQueryParameter("version", AppConfig.version)
				.addQueryParameter("secretToken", AppConfig.secretToken);
		httpClient.newCall(new Request.Builder().url(url.build()).get().build()).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				runOnUiThread(new Runnable() {
					public void run() {
						showToast("网络连接失败，请重试");
					}
				});
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				final String body = response.body().string();
				runOnUiThread(new Runnable() {
					public void run() {
						// A reply that is not a JSON object is dropped without a message.
						if (!DialogFactory.isValidResponse(body)) return;
						JsonObject reply = new Gson().fromJson(body, JsonObject.class);
						// A data array replaces the models; otherwise the server's message, if
						// any, is shown.
						if (reply.has("data") && reply.get("data").isJsonArray()) {
							models = new Gson().fromJson(reply.get("data"), new TypeToken<List<WashingModelInfo>>() {
							}.getType());
							modelAdapter.setData(models);
						} else if (reply.has("message")) {
							showToast(reply.get("message").getAsString());
						}
					}
				});
			}
		});
	}
}

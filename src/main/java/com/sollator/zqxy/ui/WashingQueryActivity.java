/*
 * Shows the user's current booking, titled with the kind from the "yuyue" extra. queryBooking asks
 * findBathStatus for the account and project. The reply is parsed only if
 * DialogFactory.isValidResponse accepts it, and showBooking then decides what is shown. error_code
 * "7" logs out. A success whose UpStatusID is "1" (booked) or "0" (in use) shows the meter name
 * and order message, keeps the reply for the open button and posts "washing_order_ok". Every other
 * case shows no booking and hides the button.
 */
package com.sollator.zqxy.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;
import com.sollator.zqxy.AppConfig;
import com.sollator.zqxy.R;
import com.sollator.zqxy.common.Common;
import com.sollator.zqxy.response.FindBathCodeStatusResponse;
import com.sollator.zqxy.utils.DialogFactory;

import org.greenrobot.eventbus.EventBus;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The user's current booking of the kind in "yuyue" (e.g. "洗澡"): findBathStatus, booked (1) or
 * in use (0) with the meter and the order message. A booking found is announced with
 * "washing_order_ok", on which the chooser reloads its order, and opens in BathOrderInfoActivity.
 */
public class WashingQueryActivity extends BaseActivity {
	private TextView stateText, detailText;
	private Button openButton;
	/**
	 * Set only when a booking is shown, the only time the open button is visible, so the button
	 * never sends a null status.
	 */
	private FindBathCodeStatusResponse status;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zqxy_activity_washing_query);
		String yuyue = getIntent().getStringExtra("yuyue");
		// A missing extra gives the title "预约" alone.
		initTitleBar((yuyue == null ? "" : yuyue) + "预约");
		prefs = getSharedPreferences("adminInfo", MODE_PRIVATE);
		userInfo = Common.getUserInfo(prefs);
		stateText = findViewById(R.id.query_state_txt);
		detailText = findViewById(R.id.query_detail_txt);
		openButton = findViewById(R.id.query_open_btn);
		openButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(WashingQueryActivity.this, BathOrderInfoActivity.class)
						.putExtra("BATH_CODE_STATUS", status).putExtra("TURN_FROM", 0));
			}
		});
		queryBooking();
	}

	private void queryBooking() {
		showWaitDialog();
		HttpUrl.Builder url = HttpUrl.parse(Common.BASE_URL + "findBathStatus").newBuilder()
				.addQueryParameter("accId", String.valueOf(userInfo.AccID))
				.addQueryParameter("prjId", String.valueOf(userInfo.PrjID))
				.addQueryParameter("loginCode", userInfo.TelPhone + "," + userInfo.loginCode)
				.addQueryParameter("phoneSystem", "Android")
				.addQueryParameter("version", AppConfig.version)
				.addQueryParameter("secretToken", AppConfig.secretToken);
		httpClient.newCall(new Request.Builder().url(url.build()).get().build()).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				runOnUiThread(new Runnable() {
					public void run() {
						// The dialog is hidden inside the posted task, on the UI thread.
						hideWaitDialog();
						stateText.setText(R.string.server_error);
					}
				});
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				final String body = response.body().string();
				runOnUiThread(new Runnable() {
					public void run() {
						hideWaitDialog();
						// A body that is not a JSON object becomes null, which showBooking shows
						// as no booking.
						showBooking(DialogFactory.isValidResponse(body) ? new Gson().fromJson(body, FindBathCodeStatusResponse.class) : null);
					}
				});
			}
		});
	}

	private void showBooking(FindBathCodeStatusResponse reply) {
		if (reply != null && "7".equals(reply.getError_code())) {
			Common.logout(this, prefs, tipsDialog, reply.getMessage());
			return;
		}
		// Data is used only when error_code is "0"; a null reply or any other code gives null.
		FindBathCodeStatusResponse.Data data = reply == null || !"0".equals(reply.getError_code()) ? null : reply.getData();
		// Only status "0" or "1" counts as a booking, e.g. "2" or a missing status shows none.
		if (data == null || !("0".equals(data.getUpStatusID()) || "1".equals(data.getUpStatusID()))) {
			stateText.setText(R.string.zqxy_booking_none);
			detailText.setText("");
			openButton.setVisibility(View.GONE);
			return;
		}
		status = reply;
		stateText.setText("1".equals(data.getUpStatusID()) ? R.string.zqxy_booking_booked : R.string.zqxy_booking_in_use);
		// A meter name "A1" and message "m" give "A1\nm"; a null name drops its line and a null
		// message leaves it empty.
		detailText.setText((data.getWatername() == null ? "" : data.getWatername() + "\n") + (data.getOrderMsg() == null ? "" : data.getOrderMsg()));
		openButton.setVisibility(View.VISIBLE);
		// Posted every time a booking is shown.
		EventBus.getDefault().post("washing_order_ok");
	}
}

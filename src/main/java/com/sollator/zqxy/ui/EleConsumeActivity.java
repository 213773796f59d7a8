package com.sollator.zqxy.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sollator.zqxy.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class EleConsumeActivity extends BaseActivity{
	
	TextView lastTimeText, modelText, amountText;
	LinearLayout modelLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ele_consume);
		
		initTitleBar("消费详情");
		
		initViews();
		
		initData();
	}

	private void initViews() {
		
		lastTimeText = (TextView)findViewById(R.id.consume_last_time);
		modelText = (TextView)findViewById(R.id.consume_model);
		modelLayout = (LinearLayout)findViewById(R.id.consume_model_layout);
		amountText = (TextView)findViewById(R.id.consume_amount_txt);
	}

	private void initData() {
		Intent intent = getIntent();
		String time = intent.getStringExtra("time");
		String money = intent.getStringExtra("ykmonney");
		// ykmonney is divided by 1000; for example, "2500" shows as 2.5(元).
		amountText.setText(Float.parseFloat(money)/ 1000f + "(元)");
		// A 12-digit time is split into date and clock halves, and "##,##" (date) or "#0,00,00"
		// (clock) groups the digits in pairs. For example, "142530" becomes "14,25,30" and then
		// "14:25:30". A leading zero is lost, so "090530" gives "9:05:30"; the clock keeps one hour
		// digit, so "000530" gives "0:05:30". "20" is prefixed in both branches.
		if (time.length() == 12) {
			String datetime = time.substring(0, 6);
			System.out.println(datetime);
			NumberFormat format1 = new DecimalFormat("##,##");  
			datetime = format1.format(Double.parseDouble(datetime)).replaceAll(",", "/");
			
			String time2 = time.substring(6, 12);
			NumberFormat format2 = new DecimalFormat("#0,00,00");  
			time2 = format2.format(Double.parseDouble(time2)).replaceAll(",", ":");
			
			lastTimeText.setText("20" + datetime + " " + time2);
		} else {
			lastTimeText.setText("20" + time);
		}
		if (intent.getStringExtra("modelString") != null) {
			modelText.setText(intent.getStringExtra("modelString"));
			modelLayout.setVisibility(View.VISIBLE);
		} else {
			modelLayout.setVisibility(View.GONE);
		}
	}

}

/*
 * Charging screen whose button3 returns the intent that started it, with the extra ceshi=nihap
 * added, as an OK result, then closes.
 */
package com.sollator.zqxy.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.sollator.zqxy.R;

public class ElectricityActivity extends BaseActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_electricity);
		initTitleBar("充电");
		findViewById(R.id.button3).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The starting intent is reused to carry the result back.
				Intent intent = getIntent();
				intent.putExtra("ceshi","nihap");
				ElectricityActivity.this.setResult(RESULT_OK, intent);
				ElectricityActivity.this.finish();
			}
		});
	}
}

/*
 * Runs two code-entry flows chosen by the TURN_FROM intent extra: 100 (also the default when the
 * extra is absent) sets a usage code, and 200 resets a forgotten one. Both flows share the
 * two-field validation in onClick and then send the code to an endpoint specific to the flow. An
 * error_code of "0" from either endpoint leads to queryBathCode, which stores the refreshed state
 * via Common.saveBathCode and switches on turnFrom again to pick the follow-up. turnFrom is read
 * once in initData, which must run before initViews and every later switch. Responses are parsed
 * inside runOnUiThread.
 */
package com.sollator.zqxy.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.sollator.zqxy.R;
import com.sollator.zqxy.AppConfig;
import com.sollator.zqxy.common.Common;
import com.sollator.zqxy.databean.BathCodeInfo;
import com.sollator.zqxy.response.FindBathCodeResponse;
import com.sollator.zqxy.response.ForgetCodeResponse;
import com.sollator.zqxy.response.SetBathUseCodeResponse;
import com.sollator.zqxy.utils.CodeUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

public class CodeSettingActivity extends BaseActivity implements View.OnClickListener
{
	private EditText codeEt;
	private EditText confirmCodeEt;
	private Button submitBtn;
	private TextView contentTv;
	/**
	 * Holds the flow selector taken from the intent. A value other than 100 or 200 matches no
	 * case, so no title is set, a valid submit sends nothing, and queryBathCode never reaches the
	 * success branch.
	 */
	private int turnFrom;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_code_setting);
		initData();
		initViews();
	}

	private void initData()
	{
		prefs = getSharedPreferences("adminInfo", Context.MODE_PRIVATE);
		userInfo = Common.getUserInfo(prefs);
		// Defaults to 100, so starting the activity without the extra opens the set-code flow.
		turnFrom = getIntent().getIntExtra("TURN_FROM", 100);
	}

	private void initViews()
	{
		codeEt = (EditText) findViewById(R.id.code_setting_code_et);
		confirmCodeEt = (EditText) findViewById(R.id.code_setting_code_again_et);
		contentTv = (TextView) findViewById(R.id.code_setting_content_tv);
		submitBtn = (Button) findViewById(R.id.code_setting_submit_btn);
		// Only the forget flow (200) relabels the button and replaces the explanatory text. Flow
		// 100 keeps the layout's defaults and changes only the title.
		switch (turnFrom)
		{
		case 100:
			initTitleBar(getString(R.string.set_usage_code));
			break;

		case 200:
			initTitleBar(getString(R.string.forget_usage_code));
			submitBtn.setText(getString(R.string.modify_and_save));
			contentTv.setText(getString(R.string.modify_usage_code_tips2));
			break;
		}
		submitBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		// Validation stops at the first failing check and shows a toast. The checks are: a code
		// under five characters after trimming (" 1234 " becomes "1234" and fails), a code that
		// CodeUtils.isSimpleCode rejects, an empty confirmation, and a mismatch. The confirmation
		// only needs the emptiness test because it must equal the already checked code.
		if (v.getId() == R.id.code_setting_submit_btn)
		{
			String code = codeEt.getText().toString().trim();
			String confirmCode = confirmCodeEt.getText().toString().trim();
			if (TextUtils.isEmpty(code) || code.length() < 5)
			{
				showToast(codeEt.getHint().toString());
				return;
			}

			if (CodeUtils.isSimpleCode(code))
			{
				showToast("使用码设置过于简单，请按规则设置");
				return;
			}
			if (TextUtils.isEmpty(confirmCode))
			{
				showToast(confirmCodeEt.getHint().toString());
				return;
			}
			if (!code.equals(confirmCode))
			{
				showToast("输入的使用码不一致");
				return;
			}
			// The same validated code goes to a different endpoint depending on the flow.
			switch (turnFrom)
			{
			case 100:
				submitSetCode(code);
				break;

			case 200:
				submitForgetCode(code);
				break;
			}
		}
	}

	/**
	 * Sends the code to setBathUseCodeDuiJie along with the phone as telPhone and the comma-joined
	 * loginCode. For example, phone "123" and login code "abc" give "123,abc".
	 */
	private void submitSetCode(String code)
	{
		showWaitDialog();
		HttpUrl.Builder urlBuilder = HttpUrl.parse(Common.BASE_URL + "setBathUseCodeDuiJie").newBuilder();
		urlBuilder.addQueryParameter("accId", String.valueOf(userInfo.AccID));
		urlBuilder.addQueryParameter("prjId", String.valueOf(userInfo.PrjID));
		urlBuilder.addQueryParameter("securityCode", code);
		urlBuilder.addQueryParameter("telPhone", String.valueOf(userInfo.TelPhone));
		urlBuilder.addQueryParameter("loginCode",
				String.format("%s,%s", userInfo.TelPhone, userInfo.loginCode));

		urlBuilder.addQueryParameter("phoneSystem", "Android");
		urlBuilder.addQueryParameter("version", AppConfig.version);
		urlBuilder.addQueryParameter("secretToken", AppConfig.secretToken);
		Request request = new Request.Builder().url(urlBuilder.build()).get().build();
		httpClient.newCall(request).enqueue(new Callback()
		{
			@Override
			public void onFailure(Call call, IOException e)
			{
				hideWaitDialog();
				showNetworkFailureToast();
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException
			{
				hideWaitDialog();
				// The body is read on the callback thread, and only the resulting string is handed
				// to the UI thread.
				final String responseText = response.body().string();
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						SetBathUseCodeResponse res = new Gson().fromJson(responseText,
								SetBathUseCodeResponse.class);
						if (res != null)
						{
							// Only "0" moves on to queryBathCode, and the activity stays open
							// until that query reports its status. Any other code shows the
							// server's message.
							if (res.getError_code().equals("0"))
							{
								queryBathCode();
							}
							else
							{
								showToast(res.getMessage());
							}
						}
					}
				});
			}
		});
	}

	/**
	 * Builds the same request as submitSetCode but targets forgetUseCodeDuiJie. It names the phone
	 * parameter telphone rather than telPhone, so the two keys are not interchangeable when
	 * editing either method.
	 */
	private void submitForgetCode(String code)
	{
		showWaitDialog();
		HttpUrl.Builder urlBuilder = HttpUrl.parse(Common.BASE_URL + "forgetUseCodeDuiJie").newBuilder();
		urlBuilder.addQueryParameter("accId", String.valueOf(userInfo.AccID));
		urlBuilder.addQueryParameter("prjId", String.valueOf(userInfo.PrjID));
		urlBuilder.addQueryParameter("securityCode", code);
		urlBuilder.addQueryParameter("telphone", String.valueOf(userInfo.TelPhone));
		urlBuilder.addQueryParameter("loginCode",
				String.format("%s,%s", userInfo.TelPhone, userInfo.loginCode));
		urlBuilder.addQueryParameter("phoneSystem", "Android");
		urlBuilder.addQueryParameter("version", AppConfig.version);
		urlBuilder.addQueryParameter("secretToken", AppConfig.secretToken);
		Request request = new Request.Builder().url(urlBuilder.build()).get().build();
		httpClient.newCall(request).enqueue(new Callback()
		{
			@Override
			public void onFailure(Call call, IOException e)
			{
				hideWaitDialog();
				showNetworkFailureToast();
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException
			{
				hideWaitDialog();
				final String responseText = response.body().string();
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						ForgetCodeResponse res = new Gson().fromJson(responseText,
								ForgetCodeResponse.class);
						if (res != null)
						{
							if (res.getError_code().equals("0"))
							{
								queryBathCode();
							}
							else
							{
								showToast(res.getMessage());
							}
						}
					}
				});
			}
		});
	}

	/**
	 * Reads the current code state from findIsBathUseCode and caches it before checking the
	 * status. This way the local copy updates even when the status is not "1".
	 */
	private void queryBathCode()
	{
		showWaitDialog();
		HttpUrl.Builder urlBuilder = HttpUrl.parse(Common.BASE_URL + "findIsBathUseCode").newBuilder();
		urlBuilder.addQueryParameter("accId", String.valueOf(userInfo.AccID));
		urlBuilder.addQueryParameter("prjId", String.valueOf(userInfo.PrjID));
		urlBuilder.addQueryParameter("loginCode",
				String.format("%s,%s", userInfo.TelPhone, userInfo.loginCode));
		urlBuilder.addQueryParameter("phoneSystem", "Android");
		urlBuilder.addQueryParameter("version", AppConfig.version);
		urlBuilder.addQueryParameter("secretToken", AppConfig.secretToken);
		Request request = new Request.Builder().url(urlBuilder.build()).get().build();
		httpClient.newCall(request).enqueue(new Callback()
		{
			@Override
			public void onFailure(Call call, IOException e)
			{
				hideWaitDialog();
				showNetworkFailureToast();
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException
			{
				hideWaitDialog();
				final String responseText = response.body().string();
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						FindBathCodeResponse res = new Gson().fromJson(responseText,
								FindBathCodeResponse.class);
						// A null result or missing data ends without a toast and keeps the form
						// open.
						if (null != res && null != res.getData())
						{
							BathCodeInfo bathCodeInfo = new BathCodeInfo(res.getData()
									.getBathCode(), res.getData().getIsbathpasswd(), res.getData()
									.getStatus());
							Common.saveBathCode(context, bathCodeInfo);
							if (res.getData().getStatus().equals("1"))
							{
								// Status "1" completes the flow. Flow 100 opens
								// CodeSettingSucessActivity and then finishes, while flow 200 only
								// finishes and returns to the caller. Any other status shows a
								// failure toast and leaves the form in place.
								switch (turnFrom)
								{
								case 100:
									showToast("设置成功");
									startActivity(new Intent(CodeSettingActivity.this,
											CodeSettingSucessActivity.class));
									finish();
									break;

								case 200:
									showToast("修改成功");
									finish();
									break;
								}
							}
							else
							{
								showToast("查询失败");
							}
						}
					}
				});
			}
		});
	}
}

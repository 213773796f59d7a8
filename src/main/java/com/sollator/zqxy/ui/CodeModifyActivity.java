/*
 * Lets the user change their usage code by checking three inputs and then sending the old and new
 * codes to the modifiUseCode endpoint. When that call returns error_code "0", a second request to
 * findIsBathUseCode fetches the current code state. That state is saved through
 * Common.saveBathCode, and the screen closes only when its status is "1". Both requests build
 * their account, project and login parameters from the userInfo that onCreate loads. Each request
 * shows the wait dialog and its callback hides it, and parsing runs inside runOnUiThread because
 * OkHttp delivers callbacks off the main thread.
 */
package com.sollator.zqxy.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.sollator.zqxy.R;
import com.sollator.zqxy.AppConfig;
import com.sollator.zqxy.common.Common;
import com.sollator.zqxy.databean.BathCodeInfo;
import com.sollator.zqxy.response.FindBathCodeResponse;
import com.sollator.zqxy.response.ModifiUseCodeResponse;
import com.sollator.zqxy.utils.CodeUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

public class CodeModifyActivity extends BaseActivity implements View.OnClickListener
{
	private EditText oldCodeEt;
	private EditText newCodeEt;
	private EditText confirmCodeEt;
	private Button submitBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_code_modify);
		// This must run before any submit, because both requests read AccID, PrjID, TelPhone and
		// loginCode from userInfo.
		loadUserInfo();
		initViews();
	}

	/**
	 * Loads userInfo from the "adminInfo" preferences file. The field holds whatever
	 * Common.getUserInfo returns for it.
	 */
	protected void loadUserInfo()
	{
		prefs = getSharedPreferences("adminInfo", Context.MODE_PRIVATE);
		userInfo = Common.getUserInfo(prefs);
	}

	private void initViews()
	{
		initTitleBar(getString(R.string.modify_usage_code));
		oldCodeEt = (EditText) findViewById(R.id.code_modify_old_et);
		newCodeEt = (EditText) findViewById(R.id.code_modify_new_et);
		confirmCodeEt = (EditText) findViewById(R.id.code_modify_new_again_et);
		submitBtn = (Button) findViewById(R.id.code_modify_submit_btn);
		submitBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		// The checks run in order and stop at the first failure with a toast, so only fully valid
		// input reaches submitModifyCode. For example, an old code of " 1234 " trims to four
		// characters and shows the old field's hint, while "12345" passes on to the new-code
		// checks.
		if (v.getId() == R.id.code_modify_submit_btn)
		{
			String oldCode = oldCodeEt.getText().toString().trim();
			String newCode = newCodeEt.getText().toString().trim();
			String confirmCode = confirmCodeEt.getText().toString().trim();
			// The field's own hint is used as the error message, so changing the hint in the
			// layout also changes this toast.
			if (TextUtils.isEmpty(oldCode) || oldCode.length() < 5)
			{
				showToast(oldCodeEt.getHint().toString());
				return;
			}

			if (TextUtils.isEmpty(newCode) || newCode.length() < 5)
			{
				showToast(newCodeEt.getHint().toString());
				return;
			}
			// Five or more characters is not enough on its own, because CodeUtils.isSimpleCode can
			// still reject the new code.
			if (CodeUtils.isSimpleCode(newCode))
			{
				showToast("使用码设置过于简单，请按规则设置");
				return;
			}
			// The confirmation only needs an emptiness test, because the equality check below
			// forces it to match the already length-checked new code.
			if (TextUtils.isEmpty(confirmCode))
			{
				showToast(confirmCodeEt.getHint().toString());
				return;
			}
			if (!newCode.equals(confirmCode))
			{
				showToast("输入的使用码不一致");
				return;
			}
			submitModifyCode(oldCode, newCode);
		}
	}

	/**
	 * Sends both codes as GET query parameters, and HttpUrl.Builder percent-encodes each value.
	 * The loginCode parameter joins phone and login code with a comma, so phone "123" and login
	 * code "abc" give "123,abc".
	 */
	private void submitModifyCode(String oldCode, String code)
	{
		showWaitDialog();

		HttpUrl.Builder urlBuilder = HttpUrl.parse(Common.BASE_URL + "modifiUseCode").newBuilder();
		urlBuilder.addQueryParameter("accId", String.valueOf(userInfo.AccID));
		urlBuilder.addQueryParameter("prjId", String.valueOf(userInfo.PrjID));
		urlBuilder.addQueryParameter("oldSecurityCode", oldCode);
		urlBuilder.addQueryParameter("securityCode", code);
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
				// The body is read on the callback thread, and only the resulting string is passed
				// into the UI runnable.
				final String responseText = response.body().string();
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						ModifiUseCodeResponse res;
						// A body that is not valid JSON shows the same retry toast as a network
						// problem instead of throwing.
						try
						{
							res = new Gson().fromJson(responseText, ModifiUseCodeResponse.class);
						}
						catch (JsonParseException e)
						{
							showToast("网络异常，请稍后重试");
							return;
						}
						if (res != null)
						{
							// Only "0" counts as success, and even then the screen stays open
							// until queryBathCode confirms the stored state. Any other value shows
							// the server's message.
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
	 * Fetches the account's usage-code state using the same identity parameters as the modify
	 * request.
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
						FindBathCodeResponse res;
						try
						{
							res = new Gson().fromJson(responseText, FindBathCodeResponse.class);
						}
						catch (JsonParseException e)
						{
							showToast("网络异常，请稍后重试");
							return;
						}
						// A null result or missing data ends without any toast, leaving the user
						// on the form.
						if (null != res && null != res.getData())
						{
							BathCodeInfo bathCodeInfo = new BathCodeInfo(res.getData()
									.getBathCode(), res.getData().getIsbathpasswd(), res.getData()
									.getStatus());
							// The state is saved before the status check, so the local copy is
							// updated even when the status is not "1".
							Common.saveBathCode(context, bathCodeInfo);
							if (res.getData().getStatus().equals("1"))
							{
								showToast("修改成功");
								finish();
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

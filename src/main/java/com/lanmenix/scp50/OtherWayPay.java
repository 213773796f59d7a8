/*
 * Runs a recharge page in a WebView and turns its navigation into results. The start URL comes
 * from the Url extra or the lanmenixPayByOtherType reply. shouldOverrideUrlLoading handles the
 * callback scheme, the alipay and weixin app schemes, and a captured redirect_url that is held
 * back until the activity resumes. finish steps back through the WebView history first, while
 * update and onClick close the screen directly through super.finish.
 */
package com.lanmenix.scp50;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanmenix.util.ActivityObservable;
import com.lanmenix.util.Utility;

import java.util.Observable;
import java.util.Observer;

public class OtherWayPay extends BaseActivity implements View.OnClickListener, Observer {

	private Utility utility;

	private WebView webView;

	private String weChatCallbackUrl;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	@SuppressWarnings("deprecation")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_view);
		utility = new Utility(this);
		setTitleParams(getString(R.string.recharge));
		webView = (WebView) findViewById(R.id.other_way_pay_web);
		utility.showProgressDialog();
		Intent lastActivity = getIntent();
		// An explicit Url extra wins; otherwise the Url field of the lanmenixPayByOtherType reply is
		// used.
		String url = lastActivity.getStringExtra("Url");
		if (url == null) {
			url = utility.getBasicField("lanmenixPayByOtherType", "Url");
		}
		webView.loadUrl(url);
		WebSettings webSet = webView.getSettings();
		webSet.setAppCacheEnabled(true);
		webSet.setDomStorageEnabled(true);
		webSet.setDatabaseEnabled(true);
		webSet.setJavaScriptEnabled(true);
		webSet.setAllowFileAccess(false);

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Utility.printLog("url = " + url);
				// The callback URL ends the flow: its trade_status decides success or failure and
				// the page is not loaded.
				if (url.startsWith("callback://lanmenixPayCallBack")) {
					setPayResult(url);
					return true;
				}
				// The part after "&redirect_url=" is kept, and a later navigation to exactly that
				// URL is blocked; onResume loads it once on return from the external app.
				if (url.contains("&redirect_url=")) {
					String[] callbackUrl = url.split("&redirect_url=");
					if (callbackUrl.length == 2) {
						weChatCallbackUrl = callbackUrl[1];
					}
				}
				if (url.equals(weChatCallbackUrl)) {
					return true;
				}
				if (url.startsWith("alipays") || url.startsWith("alipay")) {
					try {
						// Scheme URLs go to an external app through ACTION_VIEW; if none handles
						// them a toast says the app is not installed, and returning true keeps the
						// WebView from loading the URL.
						OtherWayPay.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					} catch (ActivityNotFoundException e) {
						utility.showToast("未安装支付宝");
					}
					return true;
				}
				if (url.startsWith("weixin://wap/pay?")) {
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						OtherWayPay.this.startActivity(intent);
					} catch (ActivityNotFoundException e) {
						utility.showToast("未安装微信");
					}
					return true;
				}
				// false lets the WebView load every other URL itself.
				return false;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				utility.dismissProgressDialog();
				String title = view.getTitle();
				// The title is skipped when it is part of the URL, so address-like titles do not
				// replace the screen title.
				if (title != null && !url.contains(title)) {
					setTitleParams(title);
				}
			}
		});
	}

	/**
	 * 根据离开时回执的url参数设置微信/支付宝的充值状态
	 * 
	 * @param url
	 *            由微信/支付宝离开时回执的url
	 */
	private void setPayResult(String url) {
		ActivityObservable.getInstance().addObserver(this);
		Uri result = Uri.parse(url);
		String status = result.getQueryParameter("trade_status");
		// A missing trade_status or any other value counts as failure.
		if (status != null && status.equals("TRADE_SUCCESS")) {
			utility.optSuccess(getString(R.string.recharge_result), getString(R.string.recharge_success));
		} else {
			utility.optFailed(getString(R.string.recharge_result), getString(R.string.recharge_failed));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (weChatCallbackUrl != null) {
			webView.loadUrl(weChatCallbackUrl);
			// Cleared after use so the redirect is loaded on only one resume.
			weChatCallbackUrl = null;
		}
	}

	@Override
	public void finish() {
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			super.finish();
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		super.finish();
	}

	@Override
	public void onClick(View view) {
		super.finish();
	}
}

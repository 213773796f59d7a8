/*
 * Shows the screen for a card that is already bound and lets the user unbind it or start a
 * replacement scan. On creation it reads the stored user record from the "adminInfo" preferences
 * and wires the two buttons. It then asks the server whether self-service changes are allowed and
 * enables or disables both buttons from the answer. Unbinding goes through a confirmation dialog
 * and then a GET request; on success the card flag in the saved user record is cleared and the
 * screen closes half a second later. Changing the card opens CardScanActivity with IS_REPLACE set
 * to 1.
 */
package com.sollator.zqxy.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.google.gson.Gson;
import com.sollator.zqxy.R;
import com.sollator.zqxy.AppConfig;
import com.sollator.zqxy.common.Common;
import com.sollator.zqxy.response.BaseEntity;
import com.sollator.zqxy.response.CardInfoResponse;
import com.sollator.zqxy.utils.StatusBarUtil2;
import com.sollator.zqxy.widget.DrawableTextView;
import com.sollator.zqxy.widget.DialogAnimation;

import java.io.IOException;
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

/**
 * Describe：卡片绑定成功
 */
public class CardBindSucessActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Unbind and replace buttons; their enabled state follows the server's isSelfChangeCard value
     * once the status query answers.
     */
    private DrawableTextView changeTv, unbindTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_bind_sucess);
        StatusBarUtil2.setStatusBarColor(CardBindSucessActivity.this,
                getResources().getColor(R.color.base_color), 0);
        // Registration is paired with the unregister in onDestroy; EventBus rejects a registered
        // class with no @Subscribe method, and eventMsg fills that role.
        EventBus.getDefault().register(this);
        // loadUserInfo must run before initViews, because initViews starts queryCardInfo, which
        // reads userInfo for its query parameters.
        loadUserInfo();
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    private void loadUserInfo() {
        // prefs and userInfo are not declared in this class but come from the base class; the
        // record supplies PrjID, AccID, TelPhone and loginCode to both requests below.
        prefs = this.getSharedPreferences("adminInfo", Activity.MODE_PRIVATE);
        userInfo = Common.getUserInfo(prefs);
    }

    private void initViews() {
        initTitleBar("绑定卡片");
        unbindTv = (DrawableTextView) findViewById(R.id.card_unbind_tv);
        changeTv = (DrawableTextView) findViewById(R.id.card_change_tv);
        unbindTv.setOnClickListener(this);
        changeTv.setOnClickListener(this);
        queryCardInfo();
    }

    @Override
    public void onClick(View view) {
        // One listener serves both buttons, so the clicked view is told apart by its id.
        if (view.getId() == R.id.card_unbind_tv) {
            showUnbindDialog();
        } else if (view.getId() == R.id.card_change_tv) {
            startCardScan();
        }
    }

    /*
    * 查询卡片状态
    * */
    private void queryCardInfo() {
        String url = Common.BASE_URL + "cardAccount/project/cardInfo";
        // HttpUrl.parse returns null for a malformed URL, so BASE_URL must be a full http or https
        // address for newBuilder to work.
        HttpUrl.Builder urlBuilder = HttpUrl.parse(url).newBuilder();
        urlBuilder.addQueryParameter("PrjID", String.valueOf(userInfo.PrjID));
        // Phone and login code are joined with a comma into one value; for example phone "123" and
        // code "xyz" give loginCode "123,xyz".
        urlBuilder.addQueryParameter("loginCode", String.format("%s,%s", userInfo.TelPhone, userInfo.loginCode));
        urlBuilder.addQueryParameter("phoneSystem", "Android");
        urlBuilder.addQueryParameter("version", AppConfig.version);
        urlBuilder.addQueryParameter("secretToken", AppConfig.secretToken);
        Request request = new Request.Builder().url(urlBuilder.build()).get().build();
        // A new client is built for each request, with 12-second connect, write and read timeouts;
        // the hostname check is handed to the platform's default HttpsURLConnection verifier.
        OkHttpClient okHttpClient = new OkHttpClient.Builder().connectTimeout(12, TimeUnit.SECONDS)
                .writeTimeout(12, TimeUnit.SECONDS)
                .readTimeout(12, TimeUnit.SECONDS)
                .hostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String s, SSLSession sslSession) {
                        return HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession);
                    }
                })
                .build();
        // OkHttp calls back on a background thread, so every view change is posted with
        // runOnUiThread; on a network failure the buttons keep whatever state they had.
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The response body can be read only once, so it is read here on the worker thread
                // and passed to the UI runnable as a string.
                final String string = response.body().string();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CardInfoResponse response = Common.fromJson(string, CardInfoResponse.class);
                        // A null parse result or a missing data object leaves both buttons
                        // unchanged.
                        if (response != null && response.getData() != null) {
                            int isSelfChangeCard = response.getData().getIsSelfChangeCard();
                            // 0 disables both actions and 1 enables both; any other value matches
                            // no case and leaves them as they were.
                            switch (isSelfChangeCard) {
                                case 0:
                                    unbindTv.setEnabled(false);
                                    changeTv.setEnabled(false);
                                    break;
                                case 1:
                                    unbindTv.setEnabled(true);
                                    changeTv.setEnabled(true);
                                    break;
                            }
                        }
                    }
                });
            }
        });
    }

    /*
     * 解除绑定
     * */
    private void cancelBind() {
        String url = Common.BASE_URL + "cardAccount/cancel/bind";
        HttpUrl.Builder urlBuilder = HttpUrl.parse(url).newBuilder();
        // Unlike the status query, the unbind request also sends AccID and TelPhone as separate
        // parameters.
        urlBuilder.addQueryParameter("AccID", String.valueOf(userInfo.AccID));
        urlBuilder.addQueryParameter("PrjID", String.valueOf(userInfo.PrjID));
        urlBuilder.addQueryParameter("TelPhone", userInfo.TelPhone);
        urlBuilder.addQueryParameter("loginCode", String.format("%s,%s", userInfo.TelPhone, userInfo.loginCode));
        urlBuilder.addQueryParameter("phoneSystem", "Android");
        urlBuilder.addQueryParameter("version", AppConfig.version);
        urlBuilder.addQueryParameter("secretToken", AppConfig.secretToken);
        Request request = new Request.Builder().url(urlBuilder.build()).get().build();
        OkHttpClient okHttpClient = new OkHttpClient.Builder().connectTimeout(12, TimeUnit.SECONDS)
                .writeTimeout(12, TimeUnit.SECONDS)
                .readTimeout(12, TimeUnit.SECONDS)
                .hostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String s, SSLSession sslSession) {
                        return HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession);
                    }
                })
                .build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showToast("解绑失败，请检查网络");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String string = response.body().string();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // error_code arrives as a string; "0" means the unbind was accepted, and
                        // any other code shows the server's message instead.
                        BaseEntity entity = new Gson().fromJson(string, BaseEntity.class);
                        if (entity.getError_code().equals("0")) {
                            // Setting isCard to 0 and saving through Common.saveUserInfo makes the
                            // stored record, not just this in-memory copy, show the card as
                            // unbound.
                            userInfo.isCard = 0;
                            Common.saveUserInfo(CardBindSucessActivity.this.context, userInfo);
                            showToast("解绑成功");
                            // The 500 ms delay lets the success toast appear before the screen
                            // closes; the Handler is created on the UI thread, so finish runs
                            // there too.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    finish();
                                }
                            }, 500);
                        } else {
                            showToast(entity.getMessage());
                        }
                    }
                });
            }
        });
    }

    /*
     * 一键更换,获取卡片号
     * */
    private void startCardScan() {
        Intent intent = new Intent(this, CardScanActivity.class);
        // IS_REPLACE 1 makes CardScanActivity send isReplace=1 with its bind command; without this
        // extra it uses 0.
        intent.putExtra("IS_REPLACE", 1);
        startActivity(intent);
    }

    private void showUnbindDialog() {
        // tipsDialog comes from the base class; the dialog cannot be cancelled, so the user must
        // pick a button. Button 1 dismisses and then calls cancelBind, while button 2 only
        // dismisses.
        tipsDialog.withTitle(getString(R.string.tips))
                .withMessage("确认是否解绑该卡片").withEffect(DialogAnimation.Fadein).withCancelable(false)
                .withButton1Text(getString(R.string.sure)).setButton1Click(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tipsDialog.dismiss();
                cancelBind();
            }
        }).withButton2Text(getString(R.string.cancel)).setButton2Click(new View.OnClickListener() {
            public void onClick(View v) {
                tipsDialog.dismiss();
            }
        }).show();
    }

    /**
     * Incoming String events are ignored; the method gives the EventBus registration in onCreate a
     * subscriber to find.
     */
    @Subscribe
    public void eventMsg(String event) {

    }
}

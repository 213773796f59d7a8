/*
 * Collects a password and, depending on the "TURN_FLAG" extra (1 for bind, which is the default, 0
 * for unbind), calls either the bind or the cancel-bind endpoint. The two request methods send
 * almost the same parameters and handle the response the same way. On error code "0" the stored
 * user JSON is rewritten and the mode field picks the branch: binding posts a sticky
 * "bind_card_success" EventBus event and opens the success screen, while unbinding closes this
 * screen and the success screen after 500 ms. Any other code shows the server's message as a
 * toast.
 */
package com.sollator.zqxy.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.google.gson.Gson;
import com.sollator.zqxy.AppConfig;
import com.sollator.zqxy.R;
import com.sollator.zqxy.common.Common;
import com.sollator.zqxy.response.BaseEntity;
import com.sollator.zqxy.utils.ActivityStack;
import com.sollator.zqxy.utils.StatusBarUtil2;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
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

public class CardBindPassActivity extends BaseActivity {
    private EditText passwordInput;
    private Button bindButton;
    private String cardSn;
    /**
     * bindCard and unbindCard also overwrite this field before sending, and the shared response
     * handler reads it to choose its success branch.
     */
    private int mode = 1; // 1：绑定  0：解绑

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_bind_pass);
        StatusBarUtil2.setStatusBarColor(this, getResources().getColor(R.color.base_color), 0);
        initData();
        initViews();
    }

    private void initData() {
        prefs = getSharedPreferences("adminInfo", Context.MODE_PRIVATE);
        userInfo = Common.getUserInfo(prefs);
        mode = getIntent().getIntExtra("TURN_FLAG", 1);
        cardSn = getIntent().getStringExtra("CARD_SN");
    }

    private void initViews() {
        // Any mode other than 1 gets the unbind title.
        initTitleBar(mode == 1 ? "绑定卡片" : "解除绑卡");

        passwordInput = (EditText) findViewById(R.id.card_login_pass_et);
        bindButton = (Button) findViewById(R.id.card_bind_btn);

        passwordInput.setFocusable(true);
        passwordInput.setFocusableInTouchMode(true);
        passwordInput.requestFocus();

        // About 500 ms after setup, a one-shot task on the Timer's own thread asks the input
        // method to show the keyboard for the focused password field, then cancels the timer so
        // that thread ends.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                InputMethodManager inputManager = (InputMethodManager) passwordInput.getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(passwordInput, 0);
                timer.cancel();
            }
        }, 500);

        bindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String passwordStr = passwordInput.getText().toString();
                // A mode other than 1 or 0 matches no case, so the button then does nothing.
                switch (mode) {
                    case 1: // 绑定卡片
                        bindCard(passwordStr);
                        break;
                    case 0: // 解绑卡片
                        unbindCard(passwordStr);
                        break;
                }
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void bindCard(String password) {
        // Setting mode here makes the shared success branch below follow the bind path even if the
        // screen was opened in another mode.
        mode = 1;
        HttpUrl.Builder httpBuider =
                HttpUrl.parse(Common.BASE_URL + "/cardAccount/bind").newBuilder();
        httpBuider.addQueryParameter("AccID", userInfo.TelPhone);
        httpBuider.addQueryParameter("PrjID", userInfo.TelPhone);
        httpBuider.addQueryParameter("TelPhone", userInfo.TelPhone);
        httpBuider.addQueryParameter("cardReaderSn", cardSn);
        httpBuider.addQueryParameter("loginCode", String.format("%s,%s", userInfo.TelPhone, userInfo.loginCode));
        httpBuider.addQueryParameter("phoneSystem", "Android");
        httpBuider.addQueryParameter("version", AppConfig.version);
        httpBuider.addQueryParameter("secretToken", AppConfig.secretToken);
        Request request = new Request.Builder()
                .url(httpBuider.build())
                .get()
                .build();
        // Per-call client with 12-second timeouts whose hostname check defers to the platform's
        // default HttpsURLConnection verifier.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(12, TimeUnit.SECONDS)
                .writeTimeout(12, TimeUnit.SECONDS)
                .readTimeout(12, TimeUnit.SECONDS)
                .hostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String s, SSLSession sslSession) {
                        final boolean[] flag = {HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession)};
                        return flag[0];
                    }
                })
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                showNetworkFailureToast();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read once and parsed into BaseEntity, and only error_code "0" takes
                // the success path.
                BaseEntity baseEntity = new Gson().fromJson(response.body().string(), BaseEntity.class);
                if (baseEntity.getError_code().equals("0")) { //绑定或解绑成功
                    // Rewrites userInfo as JSON under "user_info" in the "adminInfo" preferences
                    // loaded in initData.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("user_info", new Gson().toJson(userInfo));
                    editor.apply();
                    switch (mode) {
                        case 1: // 绑定
                            // A sticky post keeps the event stored, so a subscriber that registers
                            // after this call still receives it.
                            EventBus.getDefault().postSticky("bind_card_success");
                            showToast("绑定成功");
                            startActivity(new Intent(CardBindPassActivity.this, CardBindSucessActivity.class));
                            finish();
                            break;
                        case 0: // 解绑
                            showToast("解绑成功");
                            // After a 500 ms delay on the main looper, this screen finishes and
                            // the success activity is closed by name through ActivityStack.
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    finish();
                                    ActivityStack.finishActivity("CardBindSucessActivity");
                                }
                            }, 500);
                            break;
                    }
                } else { //绑定或解绑失败
                    showToast(baseEntity.getMessage());
                }
            }
        });
    }

    private void unbindCard(String password) {
        // mode 0 routes the shared handler to the unbind branch; this request sends no
        // cardReaderSn.
        mode = 0;
        HttpUrl.Builder httpBuider =
                HttpUrl.parse(Common.BASE_URL + "/cardAccount/cancel/bind").newBuilder();
        httpBuider.addQueryParameter("AccID", userInfo.TelPhone);
        httpBuider.addQueryParameter("PrjID", userInfo.TelPhone);
        httpBuider.addQueryParameter("TelPhone", userInfo.TelPhone);
        httpBuider.addQueryParameter("loginCode", String.format("%s,%s", userInfo.TelPhone, userInfo.loginCode));
        httpBuider.addQueryParameter("phoneSystem", "Android");
        httpBuider.addQueryParameter("version", AppConfig.version);
        httpBuider.addQueryParameter("secretToken", AppConfig.secretToken);
        Request request = new Request.Builder()
                .url(httpBuider.build())
                .get()
                .build();
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(12, TimeUnit.SECONDS)
                .writeTimeout(12, TimeUnit.SECONDS)
                .readTimeout(12, TimeUnit.SECONDS)
                .hostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String s, SSLSession sslSession) {
                        final boolean[] flag = {HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession)};
                        return flag[0];
                    }
                })
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                showNetworkFailureToast();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The response is handled the same way as in bindCard, and mode, set to 0 above,
                // selects the unbind branch.
                BaseEntity baseEntity = new Gson().fromJson(response.body().string(), BaseEntity.class);
                if (baseEntity.getError_code().equals("0")) { //绑定或解绑成功
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("user_info", new Gson().toJson(userInfo));
                    editor.apply();
                    switch (mode) {
                        case 1: // 绑定
                            EventBus.getDefault().postSticky("bind_card_success");
                            showToast("绑定成功");
                            startActivity(new Intent(CardBindPassActivity.this, CardBindSucessActivity.class));
                            finish();
                            break;
                        case 0: // 解绑
                            showToast("解绑成功");
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    finish();
                                    ActivityStack.finishActivity("CardBindSucessActivity");
                                }
                            }, 500);
                            break;
                    }
                } else { //绑定或解绑失败
                    // A failed unbind leaves the screen open with the server's message shown, so
                    // the user can submit again.
                    showToast(baseEntity.getMessage());
                }
            }
        });
    }
}

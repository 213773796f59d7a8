/*
 * Shows an animated waiting screen while the card whose serial arrives in the launching intent is
 * bound to the signed-in user. A three-second countdown on a main-thread Handler fires one server
 * query for the bind result, and that query's error code picks a dialog: "0" asks the user to
 * confirm, "10" reports the card as already bound, and any other code offers a retry. Confirming
 * calls the bind endpoint, which on success marks the stored user as having a card and opens the
 * success screen. Retrying restarts the countdown, except for code "12", which first resends the
 * bind command and restarts the countdown only when that call succeeds. onDestroy sets the
 * destroyed flag, and the query callbacks and the resend response handler check it so they skip UI
 * work once the screen is gone.
 */
package com.sollator.zqxy.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.sollator.zqxy.AppConfig;
import com.sollator.zqxy.R;
import com.sollator.zqxy.common.Common;
import com.sollator.zqxy.response.BaseEntity;
import com.sollator.zqxy.utils.StatusBarUtil2;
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

public class CardBindLoadingActivity extends BaseActivity {
    private String cardSn; //卡编号
    /**
     * Read from the "IS_REPLACE" extra, default 0, and sent only with the resend-bind-command
     * request as isReplace.
     */
    private int replaceFlag = 0;

    private AnimationDrawable loadingAnim;
    /**
     * Set in onDestroy and checked inside posted callbacks, because requests already in flight
     * still complete after the activity is destroyed.
     */
    private boolean destroyed = false;
    /**
     * Ticks before the query fires. Starting at 3, the first run makes it 2 at once, one second
     * later it becomes 1, and one more second makes it 0 and starts the query, so the query begins
     * about two seconds after posting.
     */
    private int countdown = 3;
    private Handler handler = new Handler();
    /**
     * Each run decrements countdown and reposts itself one second later until the count hits zero,
     * then queries once and stops reposting. Anyone restarting it must reset countdown to 3 first,
     * as showRetryDialog and sendBindCommand do, because posting it at 0 would step to -1 and
     * never reach the query branch.
     */
    private Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            countdown -= 1;
            if (countdown == 0) {
                queryBindResult();
            } else {
                handler.postDelayed(countdownRunnable, 1000);
                Log.e("super", countdown + "");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_bind_loading);
        StatusBarUtil2.setStatusBarColor(this, getResources().getColor(R.color.base_color), 0);
        // initData must run before the countdown is posted so that userInfo and cardSn are loaded
        // when queryBindResult builds its URL.
        initData();
        initViews();

        // Posting the runnable without a delay makes the first decrement happen on the next
        // main-loop pass.
        handler.post(countdownRunnable);
    }

    private void initData() {
        // prefs and userInfo are not declared here, so they come from BaseActivity; the user is
        // loaded from the "adminInfo" preferences.
        prefs = getSharedPreferences("adminInfo", Context.MODE_PRIVATE);
        userInfo = Common.getUserInfo(prefs);
        cardSn = getIntent().getStringExtra("CARD_SN");
        replaceFlag = getIntent().getIntExtra("IS_REPLACE", 0);
    }

    private void initViews() {
        initTitleBar("绑定卡片");

        // The layout's ImageView must hold an AnimationDrawable, or this cast throws; with
        // one-shot off the frames loop until stop() is called.
        loadingAnim = (AnimationDrawable) ((ImageView) findViewById(R.id.card_binding_loading_iv)).getDrawable();
        loadingAnim.setOneShot(false);
        loadingAnim.start();
    }

    @Override
    protected void onDestroy() {
        // Removing the pending runnable stops a query from starting after destruction, but it does
        // not cancel a request already sent, which is why the destroyed flag is also set.
        if (loadingAnim.isRunning()) {
            loadingAnim.stop();
        }
        handler.removeCallbacks(countdownRunnable);
        destroyed = true;
        super.onDestroy();
    }


    // 查询卡片是否已绑定
    private void queryBindResult() {
        // Sends every parameter in the query string of a GET. For phone P and stored code C,
        // loginCode is sent as "P,C".
        HttpUrl.Builder httpBuider =
                HttpUrl.parse(Common.BASE_URL + "cardAccount/query/bind/rst").newBuilder();
        httpBuider.addQueryParameter("AccID", String.valueOf(userInfo.AccID));
        httpBuider.addQueryParameter("PrjID", String.valueOf(userInfo.PrjID));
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
        // A fresh client is built for each call with 12-second connect, write and read timeouts,
        // and its hostname check returns whatever the platform's default HttpsURLConnection
        // verifier decides for the host.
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
        // enqueue runs the call on an OkHttp worker thread, so the callbacks below hop to the UI
        // thread before they touch views or dialogs.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // On a network failure, a screen that is still alive stops the
                                // animation and opens the retry dialog with an empty error code,
                                // so pressing OK restarts the countdown rather than resending the
                                // command.
                                if (destroyed) {
                                    return;
                                }
                                showToast(getString(R.string.server_error));
                                loadingAnim.stop();
                                showRetryDialog("", getString(R.string.server_error));
                            }
                        });
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read here on the worker thread because string() does blocking I/O
                // and can consume the body only once.
                final String responseBody = response.body().string();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (destroyed) {
                            return;
                        }
                        // Error codes are compared as strings, so a numeric 0 in the JSON has to
                        // arrive as text "0" to match.
                        BaseEntity baseEntity = new Gson().fromJson(responseBody, BaseEntity.class);
                        if (baseEntity.getError_code().equals("0")) {
                            loadingAnim.stop();
                            showBindConfirmDialog();
                        } else if (baseEntity.getError_code().equals("10")) { // 已绑定
                            loadingAnim.stop();
                            showAlreadyBoundDialog();
                        } else { //绑定失败
                            loadingAnim.stop();
                            // Passing the server's code through lets the retry dialog tell code
                            // "12" apart from the other failures.
                            showRetryDialog(baseEntity.getError_code(), baseEntity.getMessage());
                        }
                    }
                });
            }
        });
    }

    /**
     * Sends the same parameters as the query plus accNum from AppConfig. Only code "0" counts as
     * success; a network error or any other code just shows a toast.
     */
    private void bindCard() {
        HttpUrl.Builder httpBuider =
                HttpUrl.parse(Common.BASE_URL + "cardAccount/bind").newBuilder();
        httpBuider.addQueryParameter("AccID", String.valueOf(userInfo.AccID));
        httpBuider.addQueryParameter("PrjID", String.valueOf(userInfo.PrjID));
        httpBuider.addQueryParameter("accNum", AppConfig.accNum);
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
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showToast(getString(R.string.server_error));
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String responseBody = response.body().string();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BaseEntity baseEntity = new Gson().fromJson(responseBody, BaseEntity.class);
                        if (baseEntity.getError_code().equals("0")) {
                            // Sets isCard to 1 on the in-memory user and persists it through
                            // Common.saveUserInfo before leaving, so later screens read the bound
                            // state.
                            userInfo.isCard = 1;
                            Common.saveUserInfo(context, userInfo);
                            showToast("绑定成功");
                            startActivity(new Intent(context, CardBindSucessActivity.class));
                            finish();
                        } else { //绑定失败
                            showToast(baseEntity.getMessage());
                        }
                    }
                });
            }
        });
    }

    /**
     * Uses a single OK button that closes this screen; it is shown when the resend-bind-command
     * call returns a non-zero code.
     */
    protected void showFailDialog(String msg) {
        tipsDialog
                .setTitleText(getString(R.string.tips))
                .setMessageText(msg)
                .setAnimation(DialogAnimation.Fadein)
                .setTouchOutsideCancelable(false)
                .setSecondButtonText(getString(R.string.sure))
                .setSecondButtonClick(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        tipsDialog.dismiss();
                        finish();
                    }
                })
                .show();
    }

    /**
     * Cancel only dismisses the dialog, while OK dismisses it and then starts bindCard.
     */
    private void showBindConfirmDialog() {
        tipsDialog
                .setTitleText(getString(R.string.tips))
                .setMessageText("确认是否绑定该卡片")
                .setAnimation(DialogAnimation.Fadein)
                .setTouchOutsideCancelable(false)
                .setFirstButtonText(getString(R.string.cancel))
                .setFirstButtonClick(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        tipsDialog.dismiss();
                    }
                })
                .setSecondButtonText(getString(R.string.sure))
                .setSecondButtonClick(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        tipsDialog.dismiss();
                        bindCard();
                    }
                })
                .show();
    }

    /**
     * The dialog cannot be dismissed by an outside touch, so its OK button, which finishes the
     * activity, is the only way out.
     */
    private void showAlreadyBoundDialog() {
        tipsDialog
                .setTitleText(getString(R.string.tips))
                .setMessageText("该卡片已被绑定，请更换卡片绑定")
                .setAnimation(DialogAnimation.Fadein)
                .setTouchOutsideCancelable(false)
                .setSecondButtonText(getString(R.string.sure))
                .setSecondButtonClick(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        tipsDialog.dismiss();
                        finish();
                    }
                })
                .show();
    }

    /**
     * errorCode must be non-null because OK calls equals on it; callers pass "" after a network
     * failure or the server's code otherwise. For example, code "12" leads to sendBindCommand,
     * while "" or "5" restarts the animation and the three-second countdown.
     */
    private void showRetryDialog(final String errorCode, String msg) {
        tipsDialog.setTitleText(getString(R.string.please_retry))
                .setMessageText(msg)
                .setAnimation(DialogAnimation.Fadein)
                .setTouchOutsideCancelable(false)
                .setFirstButtonText(getString(R.string.cancel))
                .setFirstButtonClick(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        tipsDialog.dismiss();
                        finish();
                    }
                })
                .setSecondButtonText(getString(R.string.sure))
                .setSecondButtonClick(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        tipsDialog.dismiss();
                        if (errorCode.equals("12")) { // 需要重新发送绑定卡号通知
                            sendBindCommand();
                        } else {
                            loadingAnim.start();
                            // The reset is required because the countdown stopped at 0, as noted
                            // on the runnable.
                            countdown = 3;
                            handler.post(countdownRunnable);
                        }
                    }
                })
                .show();
    }

    // 发送绑定卡号通知
    private void sendBindCommand() {
        // Same parameters as the query plus isReplace from replaceFlag. When the response reports
        // success it triggers a fresh countdown and query, so the result is checked again after
        // the command is resent.
        HttpUrl.Builder httpBuider =
                HttpUrl.parse(Common.BASE_URL + "cardAccount/send/bind/cmd").newBuilder();
        httpBuider.addQueryParameter("AccID", String.valueOf(userInfo.AccID));
        httpBuider.addQueryParameter("PrjID", String.valueOf(userInfo.PrjID));
        httpBuider.addQueryParameter("TelPhone", userInfo.TelPhone);
        httpBuider.addQueryParameter("cardReaderSn", cardSn);
        httpBuider.addQueryParameter("isReplace", String.valueOf(replaceFlag));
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
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A network failure here only shows a toast, and it does not check the
                        // destroyed flag.
                        showToast(getString(R.string.server_error));
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String responseBody = response.body().string();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (destroyed) {
                            return;
                        }
                        BaseEntity baseEntity = new Gson().fromJson(responseBody, BaseEntity.class);
                        if (baseEntity.getError_code().equals("0")) { // 绑定通知命令发送成功
                            loadingAnim.start();
                            countdown = 3;
                            handler.post(countdownRunnable);
                        } else { //绑定通知命令发送失败
                            // A non-zero code shows showFailDialog, whose OK button finishes the
                            // activity instead of offering another retry.
                            showFailDialog(baseEntity.getMessage());
                        }
                    }
                });
            }
        });
    }
}

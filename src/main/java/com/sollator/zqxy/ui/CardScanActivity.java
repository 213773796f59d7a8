/*
 * Scans a card reader's QR code, checks its format and binds the current account to that reader.
 * onScannerCompletion accepts only a three-field code and keeps its last field as cardSn. If the
 * stored user has a project (PrjID not 0), the bind command goes straight out. Otherwise the
 * reader's project is looked up and confirmed in a dialog, the account is bound to it, and only
 * then is the command sent. Success opens CardBindLoadingActivity with cardSn; each failure hides
 * the decoding overlay and shows a dialog whose OK restarts scanning after one second.
 */
package com.sollator.zqxy.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.sollator.jxing.OnScannerCompletionListener;
import com.sollator.jxing.ScannerView;
import com.sollator.zqxy.R;
import com.sollator.zqxy.AppConfig;
import com.sollator.zqxy.common.Common;
import com.sollator.zqxy.databean.DeviceInfo;
import com.sollator.zqxy.databean.UserInfo;
import com.sollator.zqxy.response.BaseEntity;
import com.sollator.zqxy.response.PublicGetData;
import com.sollator.zqxy.utils.StatusBarUtil2;
import com.sollator.zqxy.widget.DialogAnimation;
import com.sollator.zqxy.widget.TipsDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Describe：扫描获取卡片号
 */

public class CardScanActivity extends BaseActivity implements OnScannerCompletionListener {
    private RelativeLayout decodeShowLayout;// 解析中布局
    /**
     * When non-null, Back restarts scanning instead of leaving; it is cleared on resume and on
     * each restart.
     */
    private Result lastResult;
    private ImageView flashButton;// 手电筒
    private int flashToggleCount = 0;// 点击手电筒次数，单双数区分打开和关闭
    private ScannerView scannerView;
    /**
     * One dialog instance serves both error messages and the project confirmation, and its
     * contents are set again before each show.
     */
    protected TipsDialog tipsDialog2;
    /**
     * 1 when opened for a card replacement, otherwise 0; sent unchanged as isReplace in the bind
     * command.
     */
    private int isReplace = 0;
    private SharedPreferences adminPrefs;
    /**
     * Stored user record; it is replaced by the server's record after bindCard succeeds, so later
     * requests use the new project.
     */
    private UserInfo userInfo4;
    /**
     * Reader serial taken from the third field of the scanned code; used by both requests and
     * handed on to the loading screen.
     */
    private String cardSn;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_capture);
        StatusBarUtil2.setStatusBarColor(CardScanActivity.this,
                getResources().getColor(R.color.base_color), 0);
        initTitleBar("绑卡设置");
        // logoutButton belongs to the inherited title bar and has no use on this screen, so it is
        // hidden.
        logoutButton.setVisibility(View.GONE);
        tipsDialog2 = TipsDialog.getInstance(this);
        // initScanner must run before toggleFlash, which calls scannerView.toggleLight and would
        // otherwise find scannerView null.
        initScanner();
        decodeShowLayout = (RelativeLayout) findViewById(R.id.decode_show_deal);
        flashButton = (ImageView) findViewById(R.id.flash_img);
        // With flashToggleCount still 0, this first call turns the light off and clears the
        // button's selected state.
        toggleFlash();
        flashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Counting taps instead of storing a flag: odd counts mean on and even counts mean
                // off, so the third tap gives 3 % 2 = 1 and turns the light on.
                flashToggleCount++;
                toggleFlash();
            }
        });
        readIntentExtras();
        adminPrefs = CardScanActivity.this.getSharedPreferences("adminInfo", Activity.MODE_PRIVATE);
        userInfo4 = Common.getUserInfo(adminPrefs);
        // All missing permissions are requested together, with request code 60.
        requestPermissions();
    }

    /**
     * Only permissions not yet granted are collected, so camera and fine location are asked for in
     * a single system request; when both are already held, nothing is requested.
     */
    private void requestPermissions() {
        List<String> missing = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            missing.add(Manifest.permission.CAMERA);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            missing.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), 60);
        }
    }

    /**
     * 根据点击次数的单双数切换手电筒开关
     */
    private void toggleFlash() {
        // The tap count starts at 0 and only grows, so its parity is 0 (light off) or 1 (light
        // on).
        switch (flashToggleCount % 2) {
            case 0:
                flashButton.setSelected(false);
                scannerView.toggleLight(false);
                break;
            case 1:
                flashButton.setSelected(true);
                scannerView.toggleLight(true);
            default:
                break;
        }
    }


    private void showScanLayout() {
        decodeShowLayout.setVisibility(View.VISIBLE);
    }

    private void hideScanLayout() {
        decodeShowLayout.setVisibility(View.GONE);
    }

    private void initScanner() {
        scannerView = (ScannerView) this.findViewById(R.id.capture_preview);
        // Registering this activity as the completion listener is what routes each decode to
        // onScannerCompletion.
        scannerView.setOnScannerCompletionListener(CardScanActivity.this);
        scannerView.setMediaResId(R.raw.beep);
        // 以下为自定义属性设置
        scannerView.setLaserFrameSize(240, 240);
        scannerView.isShowResThumbnail(true);
        scannerView.isScanFullScreen(false);
        scannerView.isHideLaserFrame(false);

        scannerView.setLaserFrameTopMargin(120);
        scannerView.setLaserFrameCornerLength(25);
        scannerView.setLaserLineResId(R.drawable.scan_line);
    }

    private void readIntentExtras() {
        // A missing extra gives 0, the value for a first-time bind.
        isReplace = getIntent().getIntExtra("IS_REPLACE", 0);
    }

    private void restartScanAfterDelay(long delayMS) {
        // The preview restarts after delayMS, and lastResult is cleared so that Back leaves the
        // screen again.
        scannerView.restartPreviewAfterDelay(delayMS);
        clearLastResult();
    }

    private void clearLastResult() {
        lastResult = null;
    }


    /**
     * 生命周期
     */

    @Override
    protected void onResume() {
        // The scanner view resumes with the activity, and lastResult is reset so that a returning
        // user starts with a fresh scan.
        scannerView.onResume();
        clearLastResult();
        super.onResume();
    }

    @Override
    protected void onPause() {
        // The scanner view is paused before the activity itself pauses.
        scannerView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && lastResult != null) {// 当解码结果不为空重启解码器，为空退出Activity
            // A delay of 0 resumes scanning at once, and returning true stops Back from closing
            // the screen.
            restartScanAfterDelay(0L);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * 解码完成回调
     */
    @Override
    public void onScannerCompletion(Result rawResult, ParsedResult parsedResult, Bitmap barcode) {
        // A null result means no usable code was decoded; the dialog's OK restarts scanning.
        if (rawResult == null) {
            showMessageDialog("无效的二维码");
            return;
        }
        // The decoding overlay stays up through the network calls and is hidden again on each
        // error path.
        showScanLayout();
        String result = rawResult.getText();
        /*
        * 判断卡片号格式，获取卡号
        * */
        try {
            String split = ",";
            // The code must have exactly three comma-separated fields. For example,
            // "SOLLATOR-Water,c,A1B2" gives cardSn "A1B2", because the second field is compared
            // without regard to case.
            String[] subs = Common.getSubString(result, split);
            // A null split or any count other than three is rejected; for example
            // "SOLLATOR-Water,C" has only two fields and fails here.
            if (subs == null || subs.length != 3) {
                showMessageDialog(getString(R.string.error_qr));
                hideScanLayout();
                return;
            }
            // The first field must match case and all, so "sollator-water,C,A1B2" is rejected even
            // though its second field would pass.
            if (!subs[0].equals("SOLLATOR-Water") || !subs[1].equalsIgnoreCase("C")) {
                showMessageDialog(getString(R.string.error_qr));
                hideScanLayout();
                return;
            }
            cardSn = subs[2];
            // A non-zero PrjID means the account already has a project, so the bind command is
            // sent at once; 0 leads to the project lookup and confirmation first.
            if (userInfo4.PrjID != 0) {
                submitBindCommand();
            } else {
                // 查询卡片所属项目
                queryCardReader();
            }
        } catch (Exception e) {
            // Any exception thrown while splitting or checking the text is reported as an invalid
            // code, the same way as a wrong format.
            showMessageDialog(getString(R.string.error_qr));
            hideScanLayout();
        }
    }

    @Override
    public void onBackPressed() {
        // When onKeyDown has not consumed Back, it simply closes the scanner.
        finish();
    }


    /**
     * 错误提示弹框
     **/
    private void showMessageDialog(String msg) {
        // Each message shares one OK action, which dismisses the dialog and restarts scanning
        // after 1000 ms, so every error path returns to scanning once acknowledged.
        tipsDialog2.withTitle(getString(R.string.tips)).withMessage(msg)
                .withEffect(DialogAnimation.Fadein).withCancelable(false)
                .withButton2Text(getString(R.string.sure)).setButton2Click(new View.OnClickListener() {
            public void onClick(View v) {
                tipsDialog2.dismiss();
                restartScanAfterDelay(1000L);
            }
        }).show();
    }

    /*
    * 提交绑定指令
    * */
    private void submitBindCommand() {
        String url = Common.BASE_URL + "cardAccount/send/bind/cmd";
        HttpUrl.Builder urlBuilder = HttpUrl.parse(url).newBuilder();
        urlBuilder.addQueryParameter("AccID", String.valueOf(userInfo4.AccID));
        urlBuilder.addQueryParameter("PrjID", String.valueOf(userInfo4.PrjID));
        urlBuilder.addQueryParameter("TelPhone", userInfo4.TelPhone);
        urlBuilder.addQueryParameter("cardReaderSn", cardSn);
        // isReplace comes from the IS_REPLACE extra: 1 when started by the bound-card screen's
        // change button, otherwise 0.
        urlBuilder.addQueryParameter("isReplace", String.valueOf(isReplace));
        urlBuilder.addQueryParameter("loginCode", String.format("%s,%s", userInfo4.TelPhone, userInfo4.loginCode));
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
                        hideScanLayout();
                        showMessageDialog(getString(R.string.bind_fail));
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String string = response.body().string();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BaseEntity entity = new Gson().fromJson(string, BaseEntity.class);
                        // On error_code "0", cardSn goes to the loading screen and this activity
                        // finishes, so it is removed from the back stack; any other code shows the
                        // server's message and keeps the overlay hidden.
                        if (entity.getError_code().equals("0")) {
                            Intent intent = new Intent(context, CardBindLoadingActivity.class);
                            intent.putExtra("CARD_SN", cardSn);
                            startActivity(intent);
                            finish();
                        } else {
                            hideScanLayout();
                            showMessageDialog(entity.getMessage());
                        }
                    }
                });
            }
        });
    }

    /*
     * 查询卡片所属项目
     * */
    private void queryCardReader() {
        String url = Common.BASE_URL + "cardAccount/cardReader/info";
        HttpUrl.Builder urlBuilder = HttpUrl.parse(url).newBuilder();
        // This endpoint uses lower-case accId and prjId names; prjId is 0 here, since the lookup
        // runs only for users without a project.
        urlBuilder.addQueryParameter("accId", String.valueOf(userInfo4.AccID));
        urlBuilder.addQueryParameter("prjId", String.valueOf(userInfo4.PrjID));
        urlBuilder.addQueryParameter("cardReaderSn", cardSn);
        urlBuilder.addQueryParameter("loginCode", String.format("%s,%s", userInfo4.TelPhone, userInfo4.loginCode));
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
                        hideScanLayout();
                        showMessageDialog(getString(R.string.bind_fail));
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String string = response.body().string();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The data field of the reply is parsed a second time into DeviceInfo,
                        // whose PrjName is shown for confirmation and whose PrjID is used by
                        // bindCard.
                        PublicGetData data = new Gson().fromJson(string, PublicGetData.class);
                        if (data.error_code.equals("0")) {
                            DeviceInfo deviceInfo = new Gson().fromJson(data.data, DeviceInfo.class);
                            showDeviceConfirm(deviceInfo);
                        } else {
                            hideScanLayout();
                            showMessageDialog(data.message);
                        }
                    }
                });
            }
        });
    }

    /*
    * 绑定到卡片所属项目
    * */
    private void bindCard(final DeviceInfo deviceInfo) {
        // The project comes from the scanned reader's DeviceInfo, not the stored user; WXID is
        // fixed at "0" and the values go out as a form POST.
        FormBody body = new FormBody.Builder().add("TelPhone", "" + userInfo4.TelPhone)
                .add("PrjID", "" + deviceInfo.PrjID)
                .add("WXID", "0")
                .add("accNum", AppConfig.accNum)
                .add("loginCode", userInfo4.TelPhone + "," + userInfo4.loginCode)
                .add("phoneSystem", "Android")
                .add("version", AppConfig.version)
                .add("secretToken", AppConfig.secretToken).build();
        Request request = new Request.Builder().url(Common.BASE_URL + "bingding").post(body).build();
        // This request uses the inherited httpClient instead of building its own client as the
        // other requests do.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideScanLayout();
                        showMessageDialog(getString(R.string.bind_fail));
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String result = response.body().string();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PublicGetData data = new Gson().fromJson(result, PublicGetData.class);
                        if (data.error_code.equals("0")) {
                            // The current login code is copied into the server's record before it
                            // replaces userInfo4 and is saved; submitBindCommand then reads the
                            // new PrjID from it.
                            UserInfo userInfo = new Gson().fromJson(data.data, UserInfo.class);
                            userInfo.loginCode = userInfo4.loginCode;
                            userInfo4 = userInfo;
                            Common.saveUserInfo(CardScanActivity.this.context, userInfo4);
                            submitBindCommand();
                        } else {
                            hideScanLayout();
                            showMessageDialog(data.message);
                        }
                    }
                });
            }
        });
    }

    /*
     * 显示所属项目
     * */
    private void showDeviceConfirm(final DeviceInfo deviceInfo) {
        // Without a dialog instance nothing is shown and the flow stops here.
        if (tipsDialog2 == null) return;
        // The title is hidden, so the dialog shows only the project name.
        tipsDialog2.withTitleVisibility(View.GONE).withMessage(deviceInfo.PrjName)
                .withEffect(DialogAnimation.Fadein).withCancelable(false).withButton1Text(getString(R.string.cancel))
                .withButton2Text(getString(R.string.sure)).setButton1Click(new View.OnClickListener() {
            // Cancel closes the scanner altogether instead of restarting the scan.
            public void onClick(View v) {
                tipsDialog2.dismiss();
                finish();
            }
        }).setButton2Click(new View.OnClickListener() {
            // Confirm binds the account to the shown project, and on success bindCard goes on to
            // send the bind command.
            public void onClick(View v) {
                tipsDialog2.dismiss();
                bindCard(deviceInfo);
            }
        }).show();
    }
}

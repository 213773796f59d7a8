/*
 * Shows the user's three-digit bath password and lets them switch password protection on or off.
 * Each onResume reads the cached BathCodeInfo, repaints the views through updateViewState, fills
 * the digit boxes and then calls queryBathStatus, which stores upStatusId for the click guard.
 * onClick checks upStatusId before acting. The toggle button calls toggleBathPassword, and after
 * the server accepts, queryIsBathUse reads back the real flag, repaints and writes it into the
 * cached BathCodeInfo. OkHttp delivers each reply on a background thread, and parsing and view
 * updates run inside runOnUiThread.
 */
package com.sollator.zqxy.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;
import com.sollator.zqxy.AppConfig;
import com.sollator.zqxy.R;
import com.sollator.zqxy.common.Common;
import com.sollator.zqxy.databean.BathCodeInfo;
import com.sollator.zqxy.response.FindBathCodeStatusResponse;
import com.sollator.zqxy.response.OpenOrCloseCodeResponse;
import com.sollator.zqxy.response.QueryIsBathUseResponse;
import com.sollator.zqxy.widget.DialogAnimation;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 设置用水密码成功
 */
public class CodeSettingSucessActivity extends BaseActivity implements
        View.OnClickListener {

    /**
     * Views from here to submitButton are recoloured together by updateViewState, where grey
     * color_cccccc marks the off state.
     */
    private View firstDividerView;
    private View secondDividerView;
    private TextView add1TextView;
    private TextView add2TextView;
    private TextView usageTextView;
    private TextView safetyTextView;
    private TextView asteriskTextView;
    private TextView code1TextView;
    private TextView code2TextView;
    private TextView code3TextView;
    private TextView modifyTextView;
    private TextView forgetTextView;
    private TextView noticeTextView;
    private TextView contentTextView;
    private Button submitButton;
    /**
     * Cached copy from Common.getBathCode, read again on every onResume; when it is null,
     * bathPasswordOn and bathCode keep their previous values.
     */
    private BathCodeInfo bathCodeInfo;
    private String bathCode;
    /**
     * Starts true, so with no cached info the screen first shows the "on" look; it also decides
     * which status the next toggle request asks for.
     */
    private boolean bathPasswordOn=true;
    /**
     * Filled only by a successful findBathStatus reply; "0" and "1" block every click in onClick,
     * while null (no reply yet) or any other value lets clicks through.
     */
    private String upStatusId;

    private String bookId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_code_setting_sucess);
        // userInfo must be loaded before onResume sends requests that read it, and initViews must
        // run before updateViewState touches the views.
        loadUserInfo();
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reading on every resume makes the screen match the cache whenever it returns to the
        // foreground, including after the modify and forget screens close.
        bathCodeInfo=Common.getBathCode(context);
        if (bathCodeInfo!=null){
            // Only "1" counts as on; any other value turns the screen to its off look.
            bathPasswordOn=bathCodeInfo.getIsbathpasswd().equals("1");
            bathCode=bathCodeInfo.getBathCode();
        }
        updateViewState(bathPasswordOn);
        // Digits are shown only for exactly three characters, e.g. "482" puts 4, 8 and 2 in the
        // boxes, while a null or shorter code leaves the boxes as laid out.
        if (bathCode!=null&&bathCode.length()==3){
            code1TextView.setText(String.valueOf(bathCode.charAt(0)));
            code2TextView.setText(String.valueOf(bathCode.charAt(1)));
            code3TextView.setText(String.valueOf(bathCode.charAt(2)));
        }

        // The status is fetched again on each resume, so the guard in onClick uses the device
        // state from the latest reply.
        queryBathStatus();
    }

    /**
     * Puts the login data from the "adminInfo" preferences into the inherited prefs and userInfo;
     * prefs is later passed to Common.logout on error code 7.
     */
    protected void loadUserInfo() {
        prefs = getSharedPreferences("adminInfo", Context.MODE_PRIVATE);
        userInfo = Common.getUserInfo(prefs);
    }

    private void initViews() {
        initTitleBar(getString(R.string.set_usage_code));
        firstDividerView = findViewById(R.id.code_settting_sucess_split1_v);
        secondDividerView = findViewById(R.id.code_settting_sucess_split2_v);
        add1TextView = (TextView) findViewById(R.id.code_settting_sucess_add1_tv);
        add2TextView = (TextView) findViewById(R.id.code_settting_sucess_add2_tv);
        usageTextView = (TextView) findViewById(R.id.code_settting_sucess_usage_tv);
        safetyTextView = (TextView) findViewById(R.id.code_settting_sucess_safety_tv);
        asteriskTextView = (TextView) findViewById(R.id.code_settting_sucess_asterisk_tv);
        code1TextView = (TextView) findViewById(R.id.code_settting_sucess_code1_tv);
        code2TextView = (TextView) findViewById(R.id.code_settting_sucess_code2_tv);
        code3TextView = (TextView) findViewById(R.id.code_settting_sucess_code3_tv);
        modifyTextView = (TextView) findViewById(R.id.code_setting_sucess_modify_tv);
        forgetTextView = (TextView) findViewById(R.id.code_setting_sucess_forget_tv);
        noticeTextView = (TextView) findViewById(R.id.code_settting_sucess_notice_tv);
        contentTextView = (TextView) findViewById(R.id.code_settting_sucess_content_v);
        submitButton = (Button) findViewById(R.id.code_setting_sucess_tg_btn);

        submitButton.setOnClickListener(this);
        modifyTextView.setOnClickListener(this);
        forgetTextView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // This guard covers all three clickable views. "0" shows an in-use message with only a
        // cancel button, and "1" shows a booked message whose first button opens
        // BathOrderInfoActivity.
        if(upStatusId!=null){
            if(upStatusId.equals("0")){
                showDialog("设备使用中，该功能不能启用","","取消");
                return;
            }else if(upStatusId.equals("1")){
                showDialog("已预约设备，该功能不能启用","取消预约","取消");
                return;
            }
        }
        if (view.getId()==R.id.code_setting_sucess_tg_btn){
            toggleBathPassword();
        }else if (view.getId()==R.id.code_setting_sucess_modify_tv){
            startActivity(new Intent(this, CodeModifyActivity.class));
        }else if (view.getId()==R.id.code_setting_sucess_forget_tv){
            Intent intent=new Intent(this,CodeSettingActivity.class);
            // The TURN_FROM extra of 200 lets the receiving activity tell that it was opened from
            // the forget link.
            intent.putExtra("TURN_FROM",200);
            startActivity(intent);
        }
    }

    /**
     * The parameter shadows the field of the same name. Every view gets either its "on" colour or
     * grey, so calling this twice with the same value is harmless.
     */
    private void updateViewState(boolean bathPasswordOn){
        submitButton.setBackground(getResources().getDrawable(bathPasswordOn ?R.mipmap.code_setting_tg_on:R.mipmap.code_setting_tg_off));
        firstDividerView.setBackgroundColor(getResources().getColor(bathPasswordOn ? R.color.color_11a9f5 : R.color.color_cccccc));
        secondDividerView.setBackgroundColor(getResources().getColor(bathPasswordOn ? R.color.color_11a9f5 : R.color.color_cccccc));
        add1TextView.setTextColor(getResources().getColor(bathPasswordOn ? R.color.color_333333 : R.color.color_cccccc));
        add2TextView.setTextColor(getResources().getColor(bathPasswordOn ? R.color.color_333333 : R.color.color_cccccc));
        usageTextView.setTextColor(getResources().getColor(bathPasswordOn ? R.color.color_333333 : R.color.color_cccccc));
        safetyTextView.setTextColor(getResources().getColor(bathPasswordOn ? R.color.color_fcdc38 : R.color.color_cccccc));
        asteriskTextView.setTextColor(getResources().getColor(bathPasswordOn ? R.color.color_333333 : R.color.color_cccccc));
        code1TextView.setTextColor(getResources().getColor(bathPasswordOn ? R.color.color_fcdc38 : R.color.color_cccccc));
        code2TextView.setTextColor(getResources().getColor(bathPasswordOn ? R.color.color_fcdc38 : R.color.color_cccccc));
        code3TextView.setTextColor(getResources().getColor(bathPasswordOn ? R.color.color_fcdc38 : R.color.color_cccccc));
        modifyTextView.setTextColor(getResources().getColor(bathPasswordOn ? R.color.color_11a9f5 : R.color.color_cccccc));
        modifyTextView.setCompoundDrawablesWithIntrinsicBounds(bathPasswordOn ? R.mipmap.modify_code_on : R.mipmap.modify_code_off, 0, 0, 0);
        forgetTextView.setTextColor(getResources().getColor(bathPasswordOn ? R.color.color_11a9f5 : R.color.color_cccccc));
        forgetTextView.setCompoundDrawablesWithIntrinsicBounds(bathPasswordOn ? R.mipmap.forget_code_on : R.mipmap.forget_code_off, 0, 0, 0);
        noticeTextView.setTextColor(getResources().getColor(bathPasswordOn ? R.color.color_11a9f5 : R.color.color_cccccc));
        contentTextView.setTextColor(getResources().getColor(bathPasswordOn ? R.color.color_999999 : R.color.color_cccccc));
        // When off, modify and forget stop receiving clicks, so only the toggle button can reach
        // onClick.
        modifyTextView.setEnabled(bathPasswordOn);
        forgetTextView.setEnabled(bathPasswordOn);
    }

    /**
     * Sends GET findBathStatus with the account and project ids, a "phone,loginCode" pair, the
     * platform, the version and the secret token. On a network failure it only hides the wait
     * dialog, and upStatusId keeps its old value.
     */
    private void queryBathStatus(){
        showWaitDialog();
        HttpUrl.Builder builder=HttpUrl.parse(Common.BASE_URL+"findBathStatus").newBuilder();
        builder.addQueryParameter("accId",String.valueOf(userInfo.AccID));
        builder.addQueryParameter("prjId", String.valueOf(userInfo.PrjID));
        builder.addQueryParameter("loginCode", String.format("%s,%s", userInfo.TelPhone, userInfo.loginCode));
        builder.addQueryParameter("phoneSystem", "Android");
        builder.addQueryParameter("version", AppConfig.version);
        builder.addQueryParameter("secretToken", AppConfig.secretToken);
        Request request=new Request.Builder().url(builder.build()).get().build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                hideWaitDialog();
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                hideWaitDialog();
                // string() does blocking reads, so the body is read here on the OkHttp thread and
                // only the finished String is handed to the UI thread.
                final String body=response.body().string();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        FindBathCodeStatusResponse gson=(new Gson()).fromJson(body, FindBathCodeStatusResponse.class);
                        // A success reply without a data object is ignored, so upStatusId keeps
                        // its old value.
                        if(gson!=null&&(gson.getData()!=null||!gson.getError_code().equals("0"))){
                            if(gson.getError_code().equals("0")){
                                upStatusId=gson.getData().getUpStatusID();
                                bookId=gson.getData().getBookId();
                            } else if (gson.getError_code().equals("7")) {
                                Common.logout(CodeSettingSucessActivity.this, prefs, tipsDialog, gson.getMessage());
                            }else {
                                showToast(gson.getMessage());
                            }
                        }
                    }
                });
            }
        });
    }
    /**
     * Sends the opposite of the current state: when on it sends status 0, and when off it sends 1.
     * bathPasswordOn itself changes only after queryIsBathUse confirms the result.
     */
    private void toggleBathPassword(){
        showWaitDialog();

        HttpUrl.Builder builder= HttpUrl.parse(Common.BASE_URL+"openOrCloseBath").newBuilder();
        builder.addQueryParameter("status", String.valueOf(bathPasswordOn?0:1));
        builder.addQueryParameter("accId", String.valueOf(userInfo.AccID));
        builder.addQueryParameter("prjId", String.valueOf(userInfo.PrjID));
        builder.addQueryParameter("telphone",String.valueOf(userInfo.TelPhone));
        builder.addQueryParameter("loginCode", String.format("%s,%s", userInfo.TelPhone, userInfo.loginCode));
        builder.addQueryParameter("phoneSystem", "Android");
        builder.addQueryParameter("version", AppConfig.version);
        builder.addQueryParameter("secretToken", AppConfig.secretToken);
        Request request=new Request.Builder().url(builder.build()).get().build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                hideWaitDialog();
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                hideWaitDialog();
                final String body=response.body().string();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        OpenOrCloseCodeResponse gson=(new Gson()).fromJson(body, OpenOrCloseCodeResponse.class);
                        if(gson!=null){
                            // Success does not flip the local flag directly; the actual state is
                            // read back from the server before the views change.
                            if(gson.getError_code().equals("0")){
                                queryIsBathUse();
                            } else if (gson.getError_code().equals("7")) {
                                Common.logout(CodeSettingSucessActivity.this, prefs, tipsDialog, gson.getMessage());
                            }else {
                                showToast(gson.getMessage());
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Asks queryIsBathUse for the account's current password flag and applies it to the field, the
     * views and the cache.
     */
    private void queryIsBathUse(){
        showWaitDialog();

        HttpUrl.Builder builder= HttpUrl.parse(Common.BASE_URL+"queryIsBathUse").newBuilder();
        builder.addQueryParameter("accId", String.valueOf(userInfo.AccID));
        builder.addQueryParameter("prjId", String.valueOf(userInfo.PrjID));
        builder.addQueryParameter("loginCode", String.format("%s,%s", userInfo.TelPhone, userInfo.loginCode));
        builder.addQueryParameter("phoneSystem", "Android");
        builder.addQueryParameter("version", AppConfig.version);
        builder.addQueryParameter("secretToken", AppConfig.secretToken);
        Request request=new Request.Builder().url(builder.build()).get().build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                hideWaitDialog();
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                hideWaitDialog();
                final String body=response.body().string();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        QueryIsBathUseResponse gson=(new Gson()).fromJson(body, QueryIsBathUseResponse.class);
                        if(gson!=null){
                            if(gson.getError_code().equals("0")){
                                // A success reply without data changes nothing and shows no toast.
                                if(gson.getData()!=null){
                                    // A value other than "0" or "1" leaves bathPasswordOn
                                    // unchanged but still repaints and shows a toast based on the
                                    // old value.
                                    if(gson.getData().getIsbathpasswd().equals("0")){
                                        bathPasswordOn=false;
                                    }else if(gson.getData().getIsbathpasswd().equals("1")){
                                        bathPasswordOn=true;
                                    }
                                    updateViewState(bathPasswordOn);

                                    // This local shadows the bathCode field. The cache is updated
                                    // so the next onResume reads the new flag instead of going
                                    // back to the old one; with no cached entry nothing is saved.
                                    BathCodeInfo bathCode=Common.getBathCode(context);
                                    if(bathCode!=null){
                                        bathCode.setIsbathpasswd(bathPasswordOn?"1":"0");
                                        Common.saveBathCode(context,bathCode);
                                    }

                                    showToast(bathPasswordOn?"开启成功":"关闭成功");
                                }
                            }else {
                                showToast(gson.getMessage());
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Does nothing when tipsDialog is null. A null or empty button label means that button is not
     * set up in this call, and the first button always dismisses the dialog and opens
     * BathOrderInfoActivity.
     */
    private void showDialog(String info,String yes,String no){
        if (tipsDialog == null) {
            return;
        }
        tipsDialog.withTitle("").withDuration(6).withMessage(info).withEffect(DialogAnimation.Fadein).withCancelable(false);
        if(yes!=null&&!yes.equals("")) {
            tipsDialog.withButton1Text(yes).setButton1Click(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tipsDialog.dismiss();
                    startActivity(new Intent(CodeSettingSucessActivity.this,BathOrderInfoActivity.class));
                }
            });
        }
        if(no!=null&&!no.equals("")) {
            tipsDialog.withButton2Text(no).setButton2Click(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tipsDialog.dismiss();
                }
            });
        }
        tipsDialog.show();
    }
}

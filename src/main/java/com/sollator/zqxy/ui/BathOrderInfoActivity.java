/*
 * Shows the bath code and state of the user's current shower booking, and lets the user cancel the
 * booking or force-end an order still in use. On creation it either fetches the status from the
 * server through queryBathStatus or renders a status passed in the intent. showBathStatus then
 * fills the code slots, hints and close button and sets pendingAction. A tap on the close button
 * sends the end request or the cancel request, both built from the shared bathStatusResponse
 * field, and their replies close the page or start a fresh status query. Each network call runs
 * through the inherited httpClient and switches back to the UI thread before touching views.
 */
package com.sollator.zqxy.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.sollator.zqxy.AppConfig;
import com.sollator.zqxy.R;
import com.sollator.zqxy.common.Common;
import com.sollator.zqxy.response.CanCelBathCodeResponse;
import com.sollator.zqxy.response.FindBathCodeStatusResponse;
import com.sollator.zqxy.response.IssueBookingCodeResponse;
import com.sollator.zqxy.utils.StatusBarUtil2;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 洗澡密码页
 */
public class BathOrderInfoActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Holds the order number and water point name, and is made visible only in the status "0"
     * branch of showBathStatus.
     */
    private LinearLayout devInfoLayout;

    private TextView orderTimeText, orderHintText;
    private Button closeButton;

    private TextView devNumberText, devStatusText, devAddressText;
    /**
     * Eight digit slots, each with an underline view. showBathStatus writes text only into slots 6
     * to 8, so slots 1 to 5 keep whatever text the layout gives them and are only recoloured.
     */
    private TextView orderCodeText1, orderCodeText2, orderCodeText3, orderCodeText4, orderCodeText5, orderCodeText6, orderCodeText7, orderCodeText8;
    private View orderCodeLine1, orderCodeLine2, orderCodeLine3, orderCodeLine4, orderCodeLine5, orderCodeLine6, orderCodeLine7, orderCodeLine8;
    private TextView noticeText;

    /**
     * The latest known status, read by cancelBathCode for bookId and by issueBathCode for
     * consumeDT. It is null until the intent extra or a query supplies it.
     */
    private FindBathCodeStatusResponse bathStatusResponse;
    /**
     * Set only by showBathStatus and never reset, so a second tap on the close button resends the
     * same request.
     */
    private int pendingAction = -1; // 点击关闭按钮要进行的操作 0- 结束洗澡 1- 取消预约
    /**
     * Defaults to 100 when the intent carries no TURN_FROM extra, so a bare launch always queries
     * the server.
     */
    private int turnFrom = 100; // 跳转来源，100 时进入页面后重新查询状态

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bath_order_info);
        StatusBarUtil2.setStatusBarColor(this, getResources().getColor(R.color.base_color), 0);

        // initData must run first, because the end of initViews reads turnFrom and
        // bathStatusResponse to choose between querying and rendering.
        initData();
        initViews();
    }

    private void initData() {
        // prefs and userInfo are inherited fields; userInfo supplies the account, project, group
        // and login values sent with every request below.
        prefs = getSharedPreferences("adminInfo", Context.MODE_PRIVATE);
        userInfo = Common.getUserInfo(prefs);
        // May be null when the caller passes no status; showBathStatus then leaves every view
        // untouched.
        bathStatusResponse = (FindBathCodeStatusResponse) getIntent().getSerializableExtra("BATH_CODE_STATUS");
        turnFrom = getIntent().getIntExtra("TURN_FROM", 100);
    }

    private void initViews() {
        initTitleBar("预约成功");
        orderCodeText1 = (TextView) findViewById(R.id.order_code_1);
        orderCodeText2 = (TextView) findViewById(R.id.order_code_2);
        orderCodeText3 = (TextView) findViewById(R.id.order_code_3);
        orderCodeText4 = (TextView) findViewById(R.id.order_code_4);
        orderCodeText5 = (TextView) findViewById(R.id.order_code_5);
        orderCodeText6 = (TextView) findViewById(R.id.order_code_6);
        orderCodeText7 = (TextView) findViewById(R.id.order_code_7);
        orderCodeText8 = (TextView) findViewById(R.id.order_code_8);

        orderCodeLine1 = (View) findViewById(R.id.order_code_1_line);
        orderCodeLine2 = (View) findViewById(R.id.order_code_2_line);
        orderCodeLine3 = (View) findViewById(R.id.order_code_3_line);
        orderCodeLine4 = (View) findViewById(R.id.order_code_4_line);
        orderCodeLine5 = (View) findViewById(R.id.order_code_5_line);
        orderCodeLine6 = (View) findViewById(R.id.order_code_6_line);
        orderCodeLine7 = (View) findViewById(R.id.order_code_7_line);
        orderCodeLine8 = (View) findViewById(R.id.order_code_8_line);

        noticeText = (TextView) findViewById(R.id.bath_order_info_code_notice_tv);

        orderTimeText = (TextView) findViewById(R.id.order_time);
        orderHintText = (TextView) findViewById(R.id.order_hint);
        devInfoLayout = (LinearLayout) findViewById(R.id.order_dev_info);
        closeButton = (Button) findViewById(R.id.bath_order_close_btn);
        devNumberText = (TextView) findViewById(R.id.order_dev_info_number);
        devStatusText = (TextView) findViewById(R.id.order_dev_info_status);
        devAddressText = (TextView) findViewById(R.id.order_dev_info_address);

        // The close button is the only view wired to onClick, so the switch there has a single
        // case.
        closeButton.setOnClickListener(this);

        // One typeface loaded from assets is shared by all eight code slots.
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonnts/quzhixiaoyuan.ttf");
        orderCodeText1.setTypeface(typeface);
        orderCodeText2.setTypeface(typeface);
        orderCodeText3.setTypeface(typeface);
        orderCodeText4.setTypeface(typeface);
        orderCodeText5.setTypeface(typeface);
        orderCodeText6.setTypeface(typeface);
        orderCodeText7.setTypeface(typeface);
        orderCodeText8.setTypeface(typeface);

        // For example, a missing TURN_FROM gives 100 and a network query, while TURN_FROM 1 skips
        // the network and renders the passed status as it is.
        if (turnFrom == 100) {
            queryBathStatus();
        } else {
            showBathStatus(bathStatusResponse);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bath_order_close_btn: {
                // Dispatches on the state last rendered: 0 ends the in-use order through
                // issueBathCode and 1 cancels the booking. Any other value, including the initial
                // -1, matches no case and the tap does nothing.
                switch (pendingAction) {
                    case 0: {// 点击结束洗澡
                        issueBathCode();
                        break;
                    }
                    case 1: { // 点击取消预约
                        cancelBathCode();
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Renders one status reply. The order time text and the code digits are set for every status,
     * but only "0" and "1" change the hint, the button and pendingAction. Any other status leaves
     * them as they were.
     */
    private void showBathStatus(FindBathCodeStatusResponse bathCodeStatusResponse) {
        if (bathCodeStatusResponse != null && bathCodeStatusResponse.getData() != null) {
            FindBathCodeStatusResponse.Data data = bathCodeStatusResponse.getData();

            String orderCode = data.getBathCode();
            // Only a three-character code is shown, one character each in slots 6, 7 and 8. For
            // example, "472" puts 4, 7 and 2 there, while a code of any other length leaves the
            // slots untouched.
            if (orderCode.length() == 3) {
                orderCodeText6.setText(String.valueOf(orderCode.charAt(0)));
                orderCodeText7.setText(String.valueOf(orderCode.charAt(1)));
                orderCodeText8.setText(String.valueOf(orderCode.charAt(2)));
            }

            orderTimeText.setText(data.getOrderMsg());
            // Status "0" takes the force-end path: all eight slots, their underlines and the
            // notice turn grey, the device block appears, and pendingAction becomes 0.
            if (data.getUpStatusID().equals("0")) {
                orderCodeText1.setTextColor(getResources().getColor(R.color.color_cccccc));
                orderCodeText2.setTextColor(getResources().getColor(R.color.color_cccccc));
                orderCodeText3.setTextColor(getResources().getColor(R.color.color_cccccc));
                orderCodeText4.setTextColor(getResources().getColor(R.color.color_cccccc));
                orderCodeText5.setTextColor(getResources().getColor(R.color.color_cccccc));
                orderCodeText6.setTextColor(getResources().getColor(R.color.color_cccccc));
                orderCodeText7.setTextColor(getResources().getColor(R.color.color_cccccc));
                orderCodeText8.setTextColor(getResources().getColor(R.color.color_cccccc));

                orderCodeLine1.setBackgroundColor(getResources().getColor(R.color.color_cccccc));
                orderCodeLine2.setBackgroundColor(getResources().getColor(R.color.color_cccccc));
                orderCodeLine3.setBackgroundColor(getResources().getColor(R.color.color_cccccc));
                orderCodeLine4.setBackgroundColor(getResources().getColor(R.color.color_cccccc));
                orderCodeLine5.setBackgroundColor(getResources().getColor(R.color.color_cccccc));
                orderCodeLine6.setBackgroundColor(getResources().getColor(R.color.color_cccccc));
                orderCodeLine7.setBackgroundColor(getResources().getColor(R.color.color_cccccc));
                orderCodeLine8.setBackgroundColor(getResources().getColor(R.color.color_cccccc));

                noticeText.setTextColor(getResources().getColor(R.color.color_cccccc));
                noticeText.setBackground(getResources().getDrawable(R.drawable.shape_tv_line_dash_ccc));

                orderHintText.setText("使用后，请在水表或手机点击结束，否则他人可能使用您的余额。");

                // The order number line shows consumeDT, the same value issueBathCode later sends
                // to end the order.
                devNumberText.setText(String.format("订单号：%s", data.getConSumeDT()));
                devAddressText.setText(data.getWatername());

                devInfoLayout.setVisibility(View.VISIBLE);

                closeButton.setText("订单未结束,强制结束");
                pendingAction = 0;
            } else if (data.getUpStatusID().equals("1")) {
                // The notice resource is parsed as HTML, so its markup shows as styled text in the
                // hint.
                orderHintText.setText(Html.fromHtml(getResources().getString(R.string.bath_order_info_notice)));

                closeButton.setText("取消预约");
                pendingAction = 1;
            }
        }
    }

    private void cancelBathCode() {
        // Without a known status there is no bookId to send, so the tap is ignored and no wait
        // dialog appears.
        if (bathStatusResponse == null || bathStatusResponse.getData() == null) {
            return;
        }
        showWaitDialog();
        // Sent as a GET, with every parameter placed in the query string and URL-encoded by the
        // builder.
        HttpUrl.Builder urlBuilder = HttpUrl.parse(Common.BASE_URL + "canCelBathCode").newBuilder();
        urlBuilder.addQueryParameter("accId", String.valueOf(userInfo.AccID));
        urlBuilder.addQueryParameter("prjId", String.valueOf(userInfo.PrjID));
        urlBuilder.addQueryParameter("bookId", bathStatusResponse.getData().getBookId());
        // loginCode is TelPhone and loginCode joined by a comma; for example, phone "p" and code
        // "c" give "p,c".
        urlBuilder.addQueryParameter("loginCode", String.format("%s,%s", userInfo.TelPhone, userInfo.loginCode));
        urlBuilder.addQueryParameter("phoneSystem", "Android");
        urlBuilder.addQueryParameter("version", AppConfig.version);
        urlBuilder.addQueryParameter("secretToken", AppConfig.secretToken);

        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .get()
                .build();
        Call call = httpClient.newCall(request);
        // enqueue runs these callbacks on an OkHttp worker thread, which is why the parsed reply
        // is handled inside runOnUiThread. A failure only hides the wait dialog and leaves the
        // page as it was.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                hideWaitDialog();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                hideWaitDialog();
                // string() reads the whole body and closes it, so it can be called only once per
                // response.
                final String respStr = response.body().string();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CanCelBathCodeResponse cancelBathCodeResponse;
                        // A reply that is not valid JSON for this class ends handling silently,
                        // after the dialog has already been hidden.
                        try {
                            cancelBathCodeResponse = new Gson().fromJson(respStr, CanCelBathCodeResponse.class);
                        } catch (JsonParseException e) {
                            return;
                        }
                        // error_code "0" shows a toast and closes the page after 1200 ms, and "1"
                        // closes it after the same delay without a toast. Any other code
                        // re-queries the status, so both the view and bathStatusResponse pick up
                        // the server's current state. A null parse result, as Gson gives for an
                        // empty body, does nothing.
                        if (cancelBathCodeResponse != null) {
                            if (cancelBathCodeResponse.getError_code().equals("0")) {
                                // 取消成功，返回上一级页面
                                showToast("取消成功");
                                // The Handler is created here on the UI thread, so the delayed
                                // finish runs on the main looper. The 1200 ms delay keeps the
                                // toast visible before the page closes.
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        BathOrderInfoActivity.this.finish();
                                    }
                                }, 1200);
                            } else if (cancelBathCodeResponse.getError_code().equals("1")) {
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        BathOrderInfoActivity.this.finish();
                                    }
                                }, 1200);
                            } else {
                                // 重新查询一次状态
                                queryBathStatus();
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Sends the end request for the order identified by consumeDT and the user's group. The page
     * closes 1200 ms later whatever error code comes back; only a failed call, an unparsable reply
     * or a null result keeps it open.
     */
    private void issueBathCode() {
        if (bathStatusResponse == null || bathStatusResponse.getData() == null) {
            return;
        }
        showWaitDialog();
        HttpUrl.Builder urlBuilder = HttpUrl.parse(Common.BASE_URL + "issueBookingCode").newBuilder();
        urlBuilder.addQueryParameter("accId", String.valueOf(userInfo.AccID));
        urlBuilder.addQueryParameter("prjId", String.valueOf(userInfo.PrjID));
        // consumeDT is the value shown as the order number in the status "0" view.
        urlBuilder.addQueryParameter("consumeDT", bathStatusResponse.getData().getConSumeDT());
        urlBuilder.addQueryParameter("groupID", String.valueOf(userInfo.GroupID));
        urlBuilder.addQueryParameter("loginCode", String.format("%s,%s", userInfo.TelPhone, userInfo.loginCode));
        urlBuilder.addQueryParameter("phoneSystem", "Android");
        urlBuilder.addQueryParameter("version", AppConfig.version);
        urlBuilder.addQueryParameter("secretToken", AppConfig.secretToken);

        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .get()
                .build();
        Call call = httpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                hideWaitDialog();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                hideWaitDialog();
                final String respStr = response.body().string();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        IssueBookingCodeResponse issueBookingCodeResponse;
                        try {
                            issueBookingCodeResponse = new Gson().fromJson(respStr, IssueBookingCodeResponse.class);
                        } catch (JsonParseException e) {
                            return;
                        }
                        if (issueBookingCodeResponse != null) {
                            // Both branches post the same delayed finish, so this page never shows
                            // the user the outcome of the end request.
                            if (issueBookingCodeResponse.getError_code().equals("0")) {
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        BathOrderInfoActivity.this.finish();
                                    }
                                }, 1200);
                            } else {
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        BathOrderInfoActivity.this.finish();
                                    }
                                }, 1200);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Fetches the current status. A parsed result replaces bathStatusResponse even when it is unusable,
     * and later cancel and end requests read bookId and consumeDT from that field.
     */
    private void queryBathStatus() {
        // The request carries only account, project and login values and no booking id, unlike the
        // cancel and end requests.
        showWaitDialog();
        HttpUrl.Builder urlBuilder = HttpUrl.parse(Common.BASE_URL + "findBathStatus").newBuilder();
        urlBuilder.addQueryParameter("accId", String.valueOf(userInfo.AccID));
        urlBuilder.addQueryParameter("prjId", String.valueOf(userInfo.PrjID));
        urlBuilder.addQueryParameter("loginCode", String.format("%s,%s", userInfo.TelPhone, userInfo.loginCode));
        urlBuilder.addQueryParameter("phoneSystem", "Android");
        urlBuilder.addQueryParameter("version", AppConfig.version);
        urlBuilder.addQueryParameter("secretToken", AppConfig.secretToken);

        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .get()
                .build();
        Call call = httpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                hideWaitDialog();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                hideWaitDialog();
                final String respStr = response.body().string();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            bathStatusResponse = new Gson().fromJson(respStr, FindBathCodeStatusResponse.class);
                        } catch (JsonParseException e) {
                            return;
                        }
                        // A reply without data is dropped silently, even its message; only when
                        // data is present does error_code choose between rendering and a toast.
                        // For example, error_code "2" with data shows getMessage() as a toast and
                        // leaves the screen and pendingAction unchanged.
                        if (bathStatusResponse != null && bathStatusResponse.getData() != null) {
                            if (bathStatusResponse.getError_code().equals("0")) {
                                showBathStatus(bathStatusResponse);
                            } else {
                                showToast(bathStatusResponse.getMessage());
                            }
                        }
                    }
                });
            }
        });
    }
}

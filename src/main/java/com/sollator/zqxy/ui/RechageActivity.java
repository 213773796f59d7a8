package com.sollator.zqxy.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.example.zhouwei.library.CustomPopWindow;
import com.google.gson.Gson;
import com.sollator.zqxy.R;
import com.sollator.zqxy.adapter.PackageAdapter;
import com.sollator.zqxy.AppConfig;
import com.sollator.zqxy.common.Common;
import com.sollator.zqxy.databean.PackageData;
import com.sollator.zqxy.databean.PayResult;
import com.sollator.zqxy.databean.PayType;
import com.sollator.zqxy.databean.Recghangebean;
import com.sollator.zqxy.databean.UserInfo;
import com.sollator.zqxy.databean.WXPayInfo;
import com.sollator.zqxy.response.PolymerizationPayResponse;
import com.sollator.zqxy.response.PublicAliPayInfoData;
import com.sollator.zqxy.response.PublicGetData;
import com.sollator.zqxy.response.PublicGivenMoneyData;
import com.sollator.zqxy.utils.DialogFactory;
import com.sollator.zqxy.utils.SignUtils;
import com.sollator.zqxy.widget.MyGridView;
import com.sollator.zqxy.widget.DialogAnimation;
import com.sollator.zqxy.widget.LoadingDialog2;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Relies on the inherited tipsDialog, httpClient and showToast; every request reads the cached
 * userInfo5, so it must be loaded in initViews before any network method runs.
 */
public class RechageActivity extends BaseActivity {//充值页面
    /**
     * Acts as the busy flag for the whole recharge flow: disabled in initViews and on each tap,
     * enabled again once packages load, on failure paths, when the pay popup is built and when an
     * Alipay result arrives.
     */
    private Button rechargeButton;
    private TextView cashAccountText;
    private TextView giveAccountText;
    private IWXAPI wxApi;
    /**
     * Set only when the launching intent carried wx_code equal to "re_finish"; while set, back
     * navigation goes to the main user page instead of simply finishing.
     */
    private String wxCode;
    private MyGridView packageGrid;
    /**
     * Owned by this activity and handed to the adapter; loadPackageList appends to it, so
     * reloadPackages clears it first to avoid duplicate tiles.
     */
    private ArrayList<PackageData> packageList = new ArrayList<>();
    private PackageAdapter packageAdapter;
    private TextView packageTipsText;
    private SharedPreferences adminPrefs;
    /**
     * Parsed from the "adminInfo" preferences in initViews and replaced by refreshAccountInfo
     * after a successful balance query; every request reads PrjID, AccID, TelPhone and loginCode
     * from it.
     */
    private UserInfo userInfo5;
    /**
     * Shared by loadPackageList and startAliPay; each assignment replaces the reference, and the
     * callbacks dismiss whichever dialog it holds at that moment.
     */
    private LoadingDialog2 loadingDialog3;
    /**
     * Amount string for the pending recharge, for example "500"; set from a package tile or from
     * the custom dialog and read by the WeChat, mini program, Alipay and aggregate payment
     * starters.
     */
    private String selectedAmount;
    /**
     * Kept as a field so the shared option click listener can dismiss the popup after any row,
     * including cancel, is tapped.
     */
    private CustomPopWindow payPopWindow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mywallet);//单独设置它自己的视图
        // Must run first: it reads userInfo5 and finds the views that refreshBalances and
        // reloadPackages use.
        initViews();

        refreshBalances();
        reloadPackages();

        // Registers msgEvent for the payment-success and "re_finish" string events; onDestroy
        // unregisters it.
        EventBus.getDefault().register(this);

        // The null check comes first because getStringExtra returns null when the extra is absent,
        // and equals on null would throw.
        if (getIntent().getStringExtra("wx_code") != null && getIntent().getStringExtra("wx_code").equals("re_finish")) {
            wxCode = getIntent().getStringExtra("wx_code");
            showRechargeFinishDialog();
        }
    }

    /**
     * Shown when the screen is reopened with the "re_finish" extra; "继续充值" only closes the dialog
     * and keeps the user here, while "完成" returns to the main user page.
     */
    private void showRechargeFinishDialog() {
        tipsDialog.withTitle(getString(R.string.tips)).withMessage("充值是否完成?")
                .withEffect(DialogAnimation.Fadein).withCancelable(false)
                .withButton1Text("继续充值").setButton1Click(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tipsDialog.dismiss();
            }
        })
                .withButton2Text("完成").setButton2Click(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tipsDialog.dismiss();
                returnToMainUser();
            }
        }).show();
    }

    /**
     * Starts MainUserActivity with FLAG_ACTIVITY_NEW_TASK and finishes this screen, so back from
     * the main page does not land here again.
     */
    private void returnToMainUser() {
        Intent main = new Intent(this, MainUserActivity.class);
        main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(main);
        finish();
    }

    //初始化标题栏
    private void initTitleBar2(String title) {
        backButton = (LinearLayout) findViewById(R.id.top_btn_back);
        backButton.setOnClickListener(new View.OnClickListener() {//返回按钮的点击事件
            @Override
            public void onClick(View v) {//从微信返回时通知结束并回到主页
                // postSticky also delivers to subscribers registered now, so this activity's own
                // msgEvent sees "re_finish" and finishes too; the sticky copy stays available for
                // subscribers that register later.
                if (wxCode != null && wxCode.equals("re_finish")) {
                    EventBus.getDefault().postSticky("re_finish");
                    returnToMainUser();
                } else {
                    finish();
                }
            }
        });

        ((TextView) findViewById(R.id.menu_title)).setText(title);
        logoutButton = (TextView) findViewById(R.id.logout_btn);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Mirrors the title-bar back button: in the "re_finish" case the key is handled here and
        // super.onKeyDown is not called; otherwise the default back handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (wxCode != null && wxCode.equals("re_finish")) {
                EventBus.getDefault().postSticky("re_finish");
                returnToMainUser();
                return false;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Wires the grid and recharge button; the button stays disabled until loadPackageList has
     * filled the grid and selected the first tile.
     */
    private void initViews() {

        initTitleBar2("充值");

        // Reads the user saved by refreshAccountInfo under "user_info" in this same preferences
        // file.
        adminPrefs = getSharedPreferences("adminInfo", Context.MODE_PRIVATE);
        userInfo5 = Common.getUserInfo(adminPrefs);
        cashAccountText = (TextView) findViewById(R.id.cash_account_txt);
        giveAccountText = (TextView) findViewById(R.id.give_account_txt);
        packageGrid = (MyGridView) findViewById(R.id.package_grid);
        packageTipsText = (TextView) findViewById(R.id.package_item_tips);
        rechargeButton = (Button) findViewById(R.id.recharge_btn);
        rechargeButton.setEnabled(false);

        packageGrid = (MyGridView) findViewById(R.id.package_grid);
        packageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
                // The adapter is null until the first package response arrives, so taps before
                // that are ignored.
                if (packageAdapter != null) {
                    PackageData item = packageAdapter.getPackage(pos);
                    packageAdapter.setSelected(item, true);

                    // The custom tile has package_id -1 and no fixed amount, so the gift query
                    // waits until an amount is typed in the custom dialog.
                    if (item.package_id != -1) {
                        queryGivenMoney(item.package_account);
                    }
                }
            }
        });
        rechargeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unbound accounts get the bind prompt instead of the recharge flow.
                if (Common.isBindAccount(adminPrefs)) {
                    // Disabled at once so a second tap cannot start a parallel flow; each early
                    // return below re-enables it.
                    rechargeButton.setEnabled(false);
                    ArrayList<PackageData> selected_packages = new ArrayList<>();
                    if (packageAdapter.getSelectedMap() != null) {
                        for (Map.Entry<PackageData, Boolean> entry : packageAdapter.getSelectedMap().entrySet()) {
                            if (entry.getValue() == true) {
                                selected_packages.add(entry.getKey());
                            }
                        }
                    } else {
                        rechargeButton.setEnabled(true);
                        return;
                    }

                    if (selected_packages.size() == 0) {
                        Common.showToast(RechageActivity.this, R.string.no_select_package, Gravity.CENTER);
                        rechargeButton.setEnabled(true);
                        return;
                    }

                    // Only the first selected entry is used; with several selections the winner
                    // follows the selected map's iteration order.
                    PackageData selected = selected_packages.get(0);
                    if (selected == null) {
                        Common.showToast(RechageActivity.this, R.string.no_select_package, Gravity.CENTER);
                        rechargeButton.setEnabled(true);
                        return;
                    }

                    // The -1 sentinel opens the amount dialog, which sets selectedAmount itself; a
                    // preset package sets it here and goes straight to fetching pay modes.
                    if (selected.package_id == -1) {
                        showCustomAmountDialog();
                    } else {
                        selectedAmount = selected.package_account;
                        loadPayModes();
                    }
                } else {
                    showBindDeviceDialog();
                }
            }
        });
    }

    /**
     * Called from onCreate to reload the package list from the server into the cleared list.
     */
    private void reloadPackages() {
        packageList.clear();
        loadPackageList();
    }

    @Subscribe
    public void msgEvent(String event) {
        if (event.equals("wx_pay_success") || event.equals("polymerization_pay_success")) {
            refreshAccountInfo(userInfo5);
        } else if (event.equals("re_finish")) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unregisters from EventBus when the activity is destroyed, so no events reach it
        // afterwards.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Shows the cached balances formatted by Common.getShowMonty; does nothing while userInfo5 is
     * null.
     */
    private void refreshBalances() {
        if (userInfo5 != null) {
            cashAccountText.setText(Common.getShowMonty(userInfo5.AccMoney, ""));
            giveAccountText.setText(Common.getShowMonty(userInfo5.GivenAccMoney, ""));
        }
    }

    /**
     * Confirming opens the device search screen with capture_type 4; cancelling only dismisses the
     * dialog, leaving the recharge button as it was.
     */
    private void showBindDeviceDialog() {
        tipsDialog.withTitle(getString(R.string.tips)).withMessage(getString(R.string.bind_tips2))
                .withEffect(DialogAnimation.Fadein).withCancelable(false)
                .withButton1Text(getString(R.string.cancel)).setButton1Click(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tipsDialog.dismiss();
            }
        }).withButton2Text(getString(R.string.sure)).setButton2Click(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tipsDialog.dismiss();
                Intent intent = new Intent();
                intent.setClass(RechageActivity.this, SearchBratheDeviceActivity.class);
                intent.putExtra("capture_type", 4);
                startActivity(intent);
            }
        }).show();
    }

    /**
     * Shows a server message with a single acknowledge button; callers re-enable the recharge
     * button themselves.
     */
    private void showErrorDialog(String err) {
        tipsDialog.withTitle(getString(R.string.tips)).withMessage(err)
                .withEffect(DialogAnimation.Fadein).withCancelable(false).withButton2Text(getString(R.string.i_known)).setButton2Click(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tipsDialog.dismiss();
            }
        }).show();
    }


    //自定义充值金额
    public void showCustomAmountDialog() {
        // Presents an input dialog for a custom amount; a valid whole number from 300 to 1000
        // becomes selectedAmount and continues to pay modes, while anything else re-enables the
        // button with a hint toast.
        Dialog prDialog = new Dialog(RechageActivity.this, R.style.dialog_untran);
        View view = getLayoutInflater().inflate(
                R.layout.recharge_account_layout, null);
        final EditText accountEdit = (EditText) view
                .findViewById(R.id.account_edit);
        TextView cancelTxt = (TextView) view.findViewById(R.id.cancel_txt);
        TextView sureTxt = (TextView) view.findViewById(R.id.sure_txt);
        prDialog.setContentView(view);
        prDialog.show();

        accountEdit.requestFocus();
        // Waits 100 ms so the dialog window is showing and the field has focus before the keyboard
        // is toggled.
        messageHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showSoftKeyboard(accountEdit, RechageActivity.this);
            }
        }, 100);

        // Both buttons carry the dialog in their tag so their listeners can dismiss it without a
        // final local.
        cancelTxt.setTag(prDialog);
        sureTxt.setTag(prDialog);

        cancelTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dialog dialog = (Dialog) v.getTag();
                if (dialog != null) {
                    // Cancelling ends the flow, so the button disabled by the recharge tap is
                    // enabled again.
                    rechargeButton.setEnabled(true);
                    dialog.dismiss();
                }
            }
        });
        sureTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dialog dialog = (Dialog) v.getTag();
                if (dialog != null) {
                    dialog.dismiss();
                    String strMoney = accountEdit.getText().toString();
                    try {
                        // Integer.valueOf throws on empty or non-numeric text, so the catch covers
                        // those; for example "250" gets the range toast, "abc" gets the same toast
                        // via the catch, and "500" sets selectedAmount to "500".
                        int amount = Integer.valueOf(strMoney);
                        if (amount >= 300 && amount <= 1000) {
                            selectedAmount = String.valueOf(amount);
                            // Pay modes are requested before the gift query; both run
                            // asynchronously and update different views.
                            loadPayModes();
                            queryGivenMoney(String.valueOf(amount));
                        } else {
                            rechargeButton.setEnabled(true);
                            Common.showToast(RechageActivity.this, R.string.insert_recharge_tip2, Gravity.CENTER);
                        }
                    } catch (Exception e) {
                        rechargeButton.setEnabled(true);
                        Common.showToast(RechageActivity.this, R.string.insert_recharge_tip2, Gravity.CENTER);
                    }
                }
            }
        });
    }


    /**
     * toggleSoftInput flips the keyboard state rather than forcing it open, so it opens the
     * keyboard only when it is currently hidden.
     */
    public static void showSoftKeyboard(final View v, final Context context) {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getApplicationContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    //支付宝
    private void startAliPay(UserInfo user, final String t_money) {
        // Starts an Alipay recharge: requests a signed order string from getPayInfor2 with
        // RechargeWay 2, then hands it to the Alipay SDK on a worker thread.
        if (Common.isNetWorkConnected(this)) {
            if (TextUtils.isEmpty("" + user.TelPhone)) {
                Common.showToast(RechageActivity.this, R.string.phonenum_null, Gravity.CENTER);
                rechargeButton.setEnabled(true);
                return;
            }

            // Stops with a toast when no device project is bound, since PrjId is part of the order
            // request.
            if (user.PrjID == 0) {
                Common.showToast(RechageActivity.this, "请先绑定设备后再进行充值!", Gravity.CENTER);
                return;
            }

            loadingDialog3 = DialogFactory.getInstance().showLoadingDialog(this, "支付准备中.");
            // Only these five fields are passed to SignUtils.getSignature; the extra form fields
            // below are sent without being part of the signature.
            Map<String, String> parameters = new HashMap<>();
            parameters.put("AccID", "" + user.AccID);
            parameters.put("PrjId", "" + user.PrjID);
            parameters.put("RechargeWay", "2");
            parameters.put("TelPhone", "" + user.TelPhone);
            parameters.put("totalFee", "" + t_money);
            String sign = SignUtils.getSignature(parameters);
            // loginCode is sent as phone and login code joined by a comma, for example TelPhone
            // 123 and loginCode abc give "123,abc".
            FormBody formBody = new FormBody.Builder().
                    add("PrjId", "" + user.PrjID).
                    add("AccID", "" + user.AccID).
                    add("wxid", "0").
                    add("totalFee", "" + t_money).
                    add("TelPhone", "" + user.TelPhone).
                    add("RechargeWay", "2").
                    add("loginCode", user.TelPhone + "," + user.loginCode).
                    add("phoneSystem", "Android").
                    add("version", AppConfig.version).
                    add("secretToken", AppConfig.secretToken).
                    add("signature", sign).
                    build();
            Request request = new Request.Builder().
                            url(Common.BASE_URL + "getPayInfor2").
                            post(formBody).
                            build();
            // OkHttp runs these callbacks on a background thread, so dialog and button work is
            // posted back with runOnUiThread.
            httpClient.newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {//定义一个失败的回调
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (loadingDialog3 != null) {//存在这个弹窗
                                loadingDialog3.dismiss();//消失
                            }
                            rechargeButton.setEnabled(true);//充值按钮可以了
                        }
                    });
                }
                @Override
                public void onResponse(Call call, final Response response) throws IOException {//定义一个成功时候的回调

                    //获取服务器返回的信息
                    final String body = response.body().string();
                    // The body is read on the callback thread before switching, because
                    // response.body().string() does blocking I/O.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (loadingDialog3 != null) {
                                loadingDialog3.dismiss();
                            }
                            // An invalid response leaves no dialog to show; only the button is
                            // re-enabled.
                            if (!DialogFactory.isValidResponse(body)) {
                                rechargeButton.setEnabled(true);
                            } else {

                                Gson gson = new Gson();
                                final PublicAliPayInfoData data = gson.fromJson(body, PublicAliPayInfoData.class);

                                // success is compared as the text "true" or "false"; with "false"
                                // the server message is shown and the button is re-enabled.
                                if (data.success.equals("true")) {
                                    // PayTask.pay blocks until the Alipay flow ends, so it runs on
                                    // its own thread and reports through messageHandler with what
                                    // 1.
                                    Runnable payRunnable = new Runnable() {

                                        @Override
                                        public void run() {
                                            PayTask alipay = new PayTask(RechageActivity.this);
                                            String result = alipay.pay(data.orderStr, true);

                                            Message msg = new Message();
                                            msg.what = 1;
                                            msg.obj = new PayResult(result);
                                            messageHandler.sendMessage(msg);
                                        }
                                    };

                                    Thread payThread = new Thread(payRunnable);
                                    payThread.start();
                                } else {//返回码不为true

                                    if (data.success.equals("false")) {
                                        showErrorDialog(data.msg);
                                        rechargeButton.setEnabled(true);
                                    }
                                }
                            }
                        }
                    });
                }
            });
        } else {
            // With no network the request is never sent, so the button is re-enabled here and the
            // no-network dialog is shown.
            rechargeButton.setEnabled(true);
            Common.showNoNetworkDailog(tipsDialog, RechageActivity.this);
        }

    }

    /**
     * Queries the current account from accountInfo, saves it to preferences, updates userInfo5 and
     * the balance labels, and broadcasts a money change; called after an Alipay success and on the
     * payment-success events.
     */
    private void refreshAccountInfo(final UserInfo user) {//查询余额
        if (Common.isNetWorkConnected(this)) {

            FormBody formBody = new FormBody.Builder().
                    add("PrjID", "" + user.PrjID).
                    add("AccID", "" + user.AccID).
                    add("TelPhone", "" + user.TelPhone).
                    add("WXID", "0").
                    add("isOpUser", "0").
                    add("loginCode", user.TelPhone + "," + user.loginCode).
                    add("phoneSystem", "Android").
                    add("version", AppConfig.version).
                    add("secretToken", AppConfig.secretToken).
                    build();
            Request request = new Request.Builder().
                    url(Common.BASE_URL + "accountInfo").
                    post(formBody).
                    build();

            // Network failures are ignored here, so the labels keep the last known balances.
            httpClient.newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {

                    final String str = response.body().string();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (DialogFactory.isValidResponse(str)) {
                                Gson gson = new Gson();
                                PublicGetData data = gson.fromJson(str, PublicGetData.class);

                                // error_code "0" means data.data holds the account JSON, which is
                                // parsed again into a UserInfo; "7" triggers a logout with the
                                // server message.
                                if (data.error_code.equals("0")) {
                                    UserInfo mUserInfo = gson.fromJson(data.data, UserInfo.class);
                                    // Carries the local loginCode over, so the user saved below
                                    // still has it for building later request fields.
                                    mUserInfo.loginCode = user.loginCode;
                                    if (mUserInfo != null) {
                                        // Saves the phone, the whole user as JSON and GroupID as
                                        // is_user; commit writes synchronously before the labels
                                        // update.
                                        SharedPreferences.Editor editor = adminPrefs.edit();
                                        editor.putString("user_phone_num", "" + mUserInfo.TelPhone);
                                        editor.putString("user_info", gson.toJson(mUserInfo));
                                        editor.putInt("is_user", mUserInfo.GroupID);
                                        editor.commit();

                                        userInfo5 = mUserInfo;
                                        refreshBalances();

                                        // Posted sticky so other screens that subscribe later
                                        // still see that the balance changed.
                                        EventBus.getDefault().postSticky("monney_is_change");
                                    }
                                } else if (data.error_code.equals("7"))//登录失效
                                {
                                    Common.logout(RechageActivity.this, adminPrefs, tipsDialog, data.message);
                                }
                            }
                        }
                    });
                }
            });
        } else {
            Common.showNoNetworkDailog(tipsDialog, RechageActivity.this);
        }
    }

    /**
     * Asks getGivenMoney how much bonus a recharge of saveMoney earns and shows it as a
     * red-highlighted tip under the grid, or hides the tip when there is none.
     */
    private void queryGivenMoney(final String saveMoney) {
        if (Common.isNetWorkConnected(this)) {
            FormBody formBody = new FormBody.Builder().
                    add("PrjID", "" + userInfo5.PrjID).
                    add("SaveMoney", saveMoney).
                    add("loginCode", userInfo5.TelPhone + "," + userInfo5.loginCode).
                    add("phoneSystem", "Android").
                    add("version", AppConfig.version).
                    add("secretToken", AppConfig.secretToken).
                    build();
            Request request = new Request.Builder().
                    url(Common.BASE_URL + "getGivenMoney").
                    post(formBody).
                    build();

            httpClient.newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {

                    final String str = response.body().string();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (DialogFactory.isValidResponse(str)) {
                                Gson gson = new Gson();
                                PublicGivenMoneyData data = gson.fromJson(str, PublicGivenMoneyData.class);

                                if (data.error_code.equals("0")) {
                                    if (data.GivenMoney > 0) {
                                        // For example saveMoney "500" and GivenMoney 50 render
                                        // "活动说明：充 500元 送 50元" with both amounts in red via
                                        // Html.fromHtml.
                                        String text = "活动说明：充 <font color='#FF0000'>" + saveMoney + "元</small></font> 送 <font color='#FF0000'>" + data.GivenMoney + "元</small></font>";
                                        packageTipsText.setText(Html.fromHtml(text));
                                        packageTipsText.setVisibility(View.VISIBLE);
                                    } else {
                                        packageTipsText.setVisibility(View.GONE);
                                    }

                                } else if (data.error_code.equals("7"))//登录失效
                                {
                                    // Error code 7 logs the user out with a fixed message instead
                                    // of the server text.
                                    Common.logout(RechageActivity.this, adminPrefs, tipsDialog, "登录失效");
                                }
                            }
                        }
                    });
                }
            });
        } else {
            Common.showNoNetworkDailog(tipsDialog, RechageActivity.this);
        }
    }

    /**
     * Fetches the recharge values from czquery, builds one tile per value plus a custom tile,
     * selects the first tile, queries its gift and enables the recharge button.
     */
    private void loadPackageList() {
        if (Common.isNetWorkConnected(this)) {
            // Without a bound project no request is made and the bind prompt is shown, so the
            // button stays disabled.
            if (userInfo5.PrjID == 0) {
                showBindDeviceDialog();
            } else {
                // The loading dialog is dismissed in both the failure and response callbacks.
                loadingDialog3 = DialogFactory.getInstance().showLoadingDialog(this, "加载..");
                FormBody formBody = new FormBody.Builder().
                        add("PrjID", "" + userInfo5.PrjID).
                        add("TelPhone", "" + userInfo5.TelPhone).
                        add("loginCode", userInfo5.TelPhone + "," + userInfo5.loginCode).
                        add("phoneSystem", "Android").
                        add("version", AppConfig.version).
                        add("secretToken", AppConfig.secretToken).
                        build();
                Request request = new Request.Builder().
                        url(Common.BASE_URL + "czquery").
                        post(formBody).
                        build();

                httpClient.newCall(request).enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (loadingDialog3 != null) {
                                    loadingDialog3.dismiss();
                                }
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {

                        final String body = response.body().string();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (loadingDialog3 != null) {
                                    loadingDialog3.dismiss();
                                }
                                if (DialogFactory.isValidResponse(body)) {
                                    Gson gson = new Gson();
                                    Recghangebean recghangebean = gson.fromJson(body, Recghangebean.class);
                                    // Tiles are built only for error code "0" with a non-empty
                                    // list; otherwise the grid and button stay untouched.
                                    if (recghangebean.getError_code().equals("0") && recghangebean.getData() != null) {
                                        if (recghangebean.getData().size() > 0) {
                                            // ids follow list position, for example three values
                                            // give ids 0, 1, 2 and then the -1 custom tile whose
                                            // account is "-1".
                                            for (int i = 0; i < recghangebean.getData().size(); i++) {
                                                PackageData data_item = new PackageData();

                                                data_item.package_id = i;
                                                data_item.package_account = recghangebean.getData().get(i).getCzvalue();
                                                packageList.add(data_item);
                                            }

                                            PackageData data_item = new PackageData();
                                            data_item.package_id = -1;
                                            data_item.package_account = "-1";
                                            packageList.add(data_item);
                                            // The first load creates the adapter; later loads give
                                            // the same adapter the refilled list and rebind it to
                                            // the grid.
                                            if (packageAdapter == null) {

                                                packageAdapter = new PackageAdapter(RechageActivity.this, packageList);
                                                packageGrid.setAdapter(packageAdapter);
                                                packageAdapter.setSelected(packageList.get(0), true);
                                            } else {
                                                packageAdapter.setData(packageList);
                                                packageGrid.setAdapter(packageAdapter);
                                                packageAdapter.setSelected(packageList.get(0), true);
                                            }

                                            // The first tile is pre-selected, so its gift tip is
                                            // fetched now and the button can be used without any
                                            // tap.
                                            queryGivenMoney(packageList.get(0).package_account);
                                            rechargeButton.setEnabled(true);
                                        }
                                    }

                                }

                            }
                        });
                    }
                });
            }
        } else {
            // No network means no request, so any loading dialog held from an earlier call is
            // dismissed here.
            Common.showNoNetworkDailog(tipsDialog, RechageActivity.this);
            if (loadingDialog3 != null) {
                loadingDialog3.dismiss();
            }
        }
    }

    //获取支付渠道
    private void loadPayModes() {
        // Fetches the allowed payment method codes for the project from getPayInforMode and opens
        // the choice popup with them; an empty list shows the server's no-save message and
        // re-enables the button.
        if (Common.isNetWorkConnected(this)) {
            FormBody formBody = new FormBody.Builder().
                    add("PRJID", "" + userInfo5.PrjID).
                    add("TelPhone", "" + userInfo5.TelPhone).
                    add("loginCode", userInfo5.TelPhone + "," + userInfo5.loginCode).
                    add("phoneSystem", "Android").
                    add("version", AppConfig.version).
                    add("secretToken", AppConfig.secretToken).
                    build();
            Request request = new Request.Builder().
                    url(Common.BASE_URL + "getPayInforMode").
                    post(formBody).
                    build();

            httpClient.newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            rechargeButton.setEnabled(true);
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {

                    final String str = response.body().string();

                    // Invalid responses are dropped before parsing. Only the recharge button is
                    // enabled again on the UI thread in that case.
                    if (!DialogFactory.isValidResponse(str)) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                rechargeButton.setEnabled(true);
                            }
                        });
                        return;
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            Gson gson = new Gson();
                            // A null parse result does nothing, leaving the button disabled.
                            PayType ptype = gson.fromJson(str, PayType.class);
                            if (ptype != null) {
                                if (ptype.getError_code().equals("0")) {
                                    String[] paytypes;
                                    if (ptype.getRechargeWay() == null || ptype.getRechargeWay().size() == 0) {
                                        Toast.makeText(RechageActivity.this, ptype.getNoSaveMessage(), Toast.LENGTH_SHORT).show();
                                        rechargeButton.setEnabled(true);
                                    } else {
                                        // Copies the code list into an array for
                                        // showPayChoiceDialog, for example ["2", "26"] shows the
                                        // Alipay and aggregate rows.
                                        List<String> cent = ptype.getRechargeWay();
                                        paytypes = new String[cent.size()];
                                        for (int i = 0; i < cent.size(); i++) {
                                            paytypes[i] = cent.get(i);
                                        }
                                        showPayChoiceDialog(paytypes);
                                    }
                                } else {
                                    showErrorDialog(ptype.getMessage());
                                    rechargeButton.setEnabled(true);
                                }
                            }
                        }
                    });
                }
            });
        } else {
            rechargeButton.setEnabled(true);
            Common.showNoNetworkDailog(tipsDialog, RechageActivity.this);
        }
    }

    //显示选择弹窗
    private void showPayChoiceDialog(String[] pays) {

        // Inflates the option layout, shows only the allowed rows via bindPayOptions, and shows it
        // as a full-width popup at the bottom with a 0.7 dimmed background.
        final View contentView = LayoutInflater.from(this).inflate(R.layout.item_pay_chose, null);
        //处理弹出显示内容
        bindPayOptions(contentView, pays);
        //创建并显示popWindow
        payPopWindow = new CustomPopWindow.PopupWindowBuilder(this)
                .setView(contentView)
                .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
                .enableBackgroundDark(true)
                .setBgDarkAlpha(0.7f)
                .size(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .create()
                .showAtLocation(contentView, Gravity.BOTTOM, 0, 0);
    }

    /**
     * Maps each allowed method code to its row and attaches one shared listener that starts the
     * matching payment and then dismisses the popup.
     */
    private void bindPayOptions(View contentView, final String[] pays) {
        final RelativeLayout pay_weixin, pay_apy, pay_sm, pay_xj, pay_lyx;
        final RelativeLayout pay_qq, pay_yl, pay_cancel, pay_aaa;
        final ImageView pay_choice_icon1, pay_choice_icon2, pay_choice_icon3, pay_choice_icon4;
        pay_weixin = (RelativeLayout) contentView.findViewById(R.id.layout_pay_1);
        pay_aaa = (RelativeLayout) contentView.findViewById(R.id.layout_pay_11);
        pay_qq = (RelativeLayout) contentView.findViewById(R.id.layout_pay_12);
        pay_apy = (RelativeLayout) contentView.findViewById(R.id.layout_pay_2);
        pay_sm = (RelativeLayout) contentView.findViewById(R.id.layout_pay_3);
        pay_xj = (RelativeLayout) contentView.findViewById(R.id.layout_pay_4);
        pay_lyx = (RelativeLayout) contentView.findViewById(R.id.layout_pay_26);
        pay_cancel = (RelativeLayout) contentView.findViewById(R.id.layout_pay_cancel);

        // Only rows whose code appears in pays are made visible; unknown codes are skipped. Code
        // "2" matches the RechargeWay that startAliPay sends and "12" the one startMiniProgramPay
        // sends.
        for (int i = 0; i < pays.length; i++) { //标识 支付方式不同  id标识

            if (pays[i].equals("100")) { //微信支付
                pay_weixin.setVisibility(View.VISIBLE);
            } else if (pays[i].equals("81")) {
                pay_aaa.setVisibility(View.VISIBLE);
            } else if (pays[i].equals("12")) {
                pay_qq.setVisibility(View.VISIBLE);
            } else if (pays[i].equals("8")) {
                pay_sm.setVisibility(View.VISIBLE);
            } else if (pays[i].equals("9")) {
                pay_xj.setVisibility(View.VISIBLE);
            } else if (pays[i].equals("2")) {
                pay_apy.setVisibility(View.VISIBLE);
            } else if (pays[i].equals("26")) {
                pay_lyx.setVisibility(View.VISIBLE);//聚合支付
            }

        }


        pay_choice_icon1 = (ImageView) contentView.findViewById(R.id.pay_chose_icon_1);
        pay_choice_icon2 = (ImageView) contentView.findViewById(R.id.pay_chose_icon_2);
        pay_choice_icon3 = (ImageView) contentView.findViewById(R.id.pay_chose_icon_3);
        pay_choice_icon4 = (ImageView) contentView.findViewById(R.id.pay_chose_icon_4);

        // One listener serves every row; the branch is chosen by the tapped view's id.
        View.OnClickListener payOptionClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.layout_pay_1) {
                    pay_choice_icon1.setVisibility(View.VISIBLE); //微信
                    startWeChatPay(selectedAmount);
                } else if (v.getId() == R.id.layout_pay_11) {

                } else if (v.getId() == R.id.layout_pay_12) {
                    startMiniProgramPay();
                } else if (v.getId() == R.id.layout_pay_2) {
                    pay_choice_icon2.setVisibility(View.VISIBLE);
                    startAliPay(userInfo5, selectedAmount);
                } else if (v.getId() == R.id.layout_pay_3) {
                    pay_choice_icon3.setVisibility(View.VISIBLE);
                } else if (v.getId() == R.id.layout_pay_4) {
                    pay_choice_icon4.setVisibility(View.VISIBLE);
                } else if (v.getId() == R.id.layout_pay_26) {
                    startPolymerizationPay(selectedAmount);
                }
                // Runs after every branch, including cancel, so any tap closes the popup.
                payPopWindow.dissmiss();
            }
        };
        pay_weixin.setOnClickListener(payOptionClickListener);
        pay_apy.setOnClickListener(payOptionClickListener);
        pay_sm.setOnClickListener(payOptionClickListener);
        pay_xj.setOnClickListener(payOptionClickListener);
        pay_aaa.setOnClickListener(payOptionClickListener);
        pay_qq.setOnClickListener(payOptionClickListener);
        pay_lyx.setOnClickListener(payOptionClickListener);
        pay_cancel.setOnClickListener(payOptionClickListener);
        // Enabled once the popup is ready; the chosen payment path disables nothing again.
        rechargeButton.setEnabled(true);
    }

    /**
     * Opens a WeChat mini program page with the recharge details passed as a query string instead
     * of calling a server here.
     */
    private void startMiniProgramPay() {
        StringBuffer stringBuffer_parms = new StringBuffer();
        // Builds a query such as
        // "totalFee=500&TelPhone=123&PrjId=7&AccID=9&RechargeWay=12&loginCode=123,abc", appended
        // to the page path.
        stringBuffer_parms.append("totalFee=" + selectedAmount);
        stringBuffer_parms.append("&TelPhone=" + userInfo5.TelPhone);
        stringBuffer_parms.append("&PrjId=" + userInfo5.PrjID);
        stringBuffer_parms.append("&AccID=" + userInfo5.AccID);
        stringBuffer_parms.append("&RechargeWay=12");
        stringBuffer_parms.append("&loginCode=" + userInfo5.TelPhone + "," + userInfo5.loginCode);

        //调用API前，先实现IWXAPI对象
        wxApi = WXAPIFactory.createWXAPI(RechageActivity.this, Common.APP_ID, true);//appid

        //将该应用的appid注册到微信
        wxApi.registerApp(Common.APP_ID);

        // The mini program request carries the page path with the recharge query appended and
        // targets the release build.
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = "YOUR_MINI_PROGRAM_ORIGINAL_ID"; //小程序原始id
        req.path = "pages/APPGoCharge/APPGoCharge?" + stringBuffer_parms.toString();  //小程序路径
        req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;// 可选打开 开发版，体验版和正式版
        wxApi.sendReq(req);
    }

    /**
     * Starts a WeChat app payment: requests prepay data from wxDemoOrderConfir with RechargeWay 5,
     * then sends it to WeChat as a PayReq; completion is learned through the wx_pay_success event.
     */
    private void startWeChatPay(final String t_money) {
        if (!Common.isNetWorkConnected(this)) {
            Common.showNoNetworkDailog(tipsDialog, RechageActivity.this);
            return;
        }

        // The API object is created without an app id and registered with Common.APP_ID before the
        // request is sent.
        wxApi = WXAPIFactory.createWXAPI(RechageActivity.this, null);
        wxApi.registerApp(Common.APP_ID);
        // Signs the five order fields with t_money as totalFee; the form below sends
        // selectedAmount, which is the value the popup passes in, so both agree.
        Map<String, String> parameters = new HashMap<>();
        parameters.put("AccID", "" + userInfo5.AccID);
        parameters.put("PrjId", "" + userInfo5.PrjID);
        parameters.put("RechargeWay", "5");
        parameters.put("TelPhone", "" + userInfo5.TelPhone);
        parameters.put("totalFee", t_money);
        String sign = SignUtils.getSignature(parameters);
        FormBody formBody = new FormBody.Builder().
                add("wxid", "0").
                add("RechargeWay", "5").// 充值方式 5：微信支付
                add("totalFee", "" + selectedAmount).
                add("TelPhone", "" + userInfo5.TelPhone).
                add("PrjId", "" + userInfo5.PrjID).
                add("AccID", "" + userInfo5.AccID).
                add("loginCode", userInfo5.TelPhone + "," + userInfo5.loginCode).
                add("phoneSystem", "Android").
                add("version", AppConfig.version).
                add("secretToken", AppConfig.secretToken).
                add("signature", sign).
                build();
        Request request = new Request.Builder().
                url(Common.BASE_URL + "wxDemoOrderConfir").
                post(formBody).
                build();
        httpClient.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        rechargeButton.setEnabled(true);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // This callback parses and calls wxApi.sendReq on the OkHttp thread; only the
                // error branch switches to the UI thread.
                String str = response.body().string();
                PayReq request = new PayReq();

                Gson gson = new Gson();
                final WXPayInfo data = gson.fromJson(str, WXPayInfo.class);
                if (data != null) {
                    // error_code is compared as a number here, unlike the string codes of the
                    // other responses.
                    if (data.getError_code() == 0) {
                        request.appId = data.getAppId();
                        request.partnerId = data.getPartnerid();
                        request.prepayId = data.getPrepayid();
                        request.nonceStr = data.getNonceStr();
                        request.timeStamp = data.getTimeStamp();
                        request.packageValue = data.getPackages();
                        request.sign = data.getPaySign();

                        wxApi.sendReq(request);
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showErrorDialog(data.getMsg());
                                rechargeButton.setEnabled(true);
                            }
                        });
                    }
                }
            }
        });
    }

    //聚合支付
    private void startPolymerizationPay(final String t_money) {
        // Requests a payment page URL from getPolymerizationPay and opens it in the web screen; a
        // missing data object shows the server message as a toast.
        if (!Common.isNetWorkConnected(this)) {
            Common.showNoNetworkDailog(tipsDialog, RechageActivity.this);
            return;
        }

        // This request uses lowercase field names, adds AppConfig.USER_ID and is sent without a
        // signature.
        FormBody formBody = new FormBody.Builder().
                add("amount", t_money).
                add("userId", AppConfig.USER_ID).
                add("telPhone", "" + userInfo5.TelPhone).
                add("prjId", "" + userInfo5.PrjID).
                add("accId", "" + userInfo5.AccID).
                add("loginCode", userInfo5.TelPhone + "," + userInfo5.loginCode).
                add("phoneSystem", "Android").
                add("version", AppConfig.version).
                add("secretToken", AppConfig.secretToken).
                build();
        Request request = new Request.Builder().
                url(Common.BASE_URL + "getPolymerizationPay").
                post(formBody).
                build();
        httpClient.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        rechargeButton.setEnabled(true);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String str = response.body().string();

                final PolymerizationPayResponse data = new Gson().fromJson(str, PolymerizationPayResponse.class);
                // data.data being present is the only success test; the response's URL is handed
                // to the web screen.
                if (data.data != null) {
                    Intent intent = new Intent();
                    intent.setClass(RechageActivity.this, com.lanmenix.scp50.Web.class);
                    // "jhzf" is the tag of this page; Web loads "Url".
                    intent.putExtra("h5_tag", "jhzf");
                    intent.putExtra("Url", data.data.getUrl());
                    startActivity(intent);
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showToast(data.getMessage());
                        }
                    });
                }
            }
        });

    }

    /**
     * Created with the activity on the main thread, so messages sent from the Alipay worker thread
     * are handled on the UI thread; showCustomAmountDialog also uses it for its delayed keyboard
     * post.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    // Re-enabled before checking the status, so every Alipay outcome frees the
                    // button.
                    rechargeButton.setEnabled(true);
                    PayResult payResult = (PayResult) msg.obj;
                    // 支付宝返回此次支付结果
                    String resultInfo = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultInfo, "9000")) {
                        Common.showToast(RechageActivity.this, R.string.zhifubao_pay_seccess, Gravity.BOTTOM);
                        // A confirmed payment reloads the account so the balance labels and stored
                        // user reflect the new money.
                        refreshAccountInfo(userInfo5);
                    } else {
                        // “8000”代表支付结果还在等待确认
                        if (TextUtils.equals(resultInfo, "8000")) {
                            Common.showToast(RechageActivity.this, R.string.zhifubao_pay_process, Gravity.CENTER);
                        } else {
                            // 其他值判断为支付失败
                            Common.showToast(RechageActivity.this, R.string.zhifubao_pay_failed, Gravity.CENTER);
                        }
                    }
                    break;
                }
            }
        }
    };
}

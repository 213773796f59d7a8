/*
 * Builds the service menu screen: device entries and account entries, all routed through one click
 * handler that opens the matching activity. The layout is inflated once and kept in rootView2, so
 * its listeners are bound once per fragment instance. prefs is opened in onCreate and userInfo is
 * re-read from it in every onResume, and onClick uses userInfo to gate entries. A PrjID of 0 shows
 * a dialog leading to device search, and isCard chooses between the card scan and card result
 * screens. The code-setting entry first queries findIsBathUseCode, saves the reply, then picks the
 * next screen from its status.
 */
package com.sollator.zqxy.bill;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.sollator.zqxy.AppConfig;
import com.sollator.zqxy.R;
import com.sollator.zqxy.common.Common;
import com.sollator.zqxy.databean.BathCodeInfo;
import com.sollator.zqxy.databean.UserInfo;
import com.sollator.zqxy.response.FindBathCodeResponse;
import com.sollator.zqxy.ui.BathChoseActivity;
import com.sollator.zqxy.ui.BathOrderActivity;
import com.sollator.zqxy.ui.CardBindSucessActivity;
import com.sollator.zqxy.ui.CardScanActivity;
import com.sollator.zqxy.ui.CodeSettingActivity;
import com.sollator.zqxy.ui.CodeSettingSucessActivity;
import com.sollator.zqxy.ui.DrinkChoseActivity;
import com.sollator.zqxy.ui.MainUserActivity;
import com.sollator.zqxy.ui.MyBillInfoActivity;
import com.sollator.zqxy.ui.RechageActivity;
import com.sollator.zqxy.ui.RepairActivity;
import com.sollator.zqxy.ui.SearchBratheDeviceActivity;
import com.sollator.zqxy.ui.WashingChosActivity;
import com.sollator.zqxy.widget.DialogAnimation;
import com.sollator.zqxy.ui.admin.AdminCaptureActivity;
import com.sollator.zqxy.utils.LoginUtils;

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

/**
 * Acts as the click listener for the twelve menu entries; the back button has its own listener.
 */
public class ServiceMenuFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Holds the inflated layout across onCreateView calls; it is null until the first call.
     */
    private View rootView2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // prefs is set here because onResume reads userInfo from it, and onResume runs after
        // onCreate.
        prefs = getActivity().getSharedPreferences("adminInfo", Activity.MODE_PRIVATE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // userInfo is re-read from prefs on every resume, so each click sees the values stored
        // when this screen last came to the front.
        userInfo = Common.getUserInfo(prefs);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating only while rootView2 is null returns the same view, with its listeners already
        // bound, on later calls. The BaseFragment onCreateView is not used here.
        if (rootView2 == null) {
            rootView2 = inflater.inflate(R.layout.fragment_one, container, false);
            bindViews(rootView2);
        }
        return rootView2;
    }

    private void bindViews(View rootView) {
        LinearLayout topBtnBack = (LinearLayout) rootView.findViewById(R.id.top_btn_back);
        topBtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the host activity, not only this fragment.
                getActivity().finish();//关闭页面
            }
        });

        TextView menuTitle = (TextView) rootView.findViewById(R.id.menu_title);
        LinearLayout xizaoLayout = (LinearLayout) rootView.findViewById(R.id.one_xizao);
        LinearLayout zaotangLayout = (LinearLayout) rootView.findViewById(R.id.one_zaotang);
        LinearLayout xiyiLayout = (LinearLayout) rootView.findViewById(R.id.one_xiyi);
        LinearLayout yinshuiLayout = (LinearLayout) rootView.findViewById(R.id.one_yinshui);
        LinearLayout chuifengjiLayout = (LinearLayout) rootView.findViewById(R.id.one_chuifengji);
        LinearLayout otherLayout = (LinearLayout) rootView.findViewById(R.id.one_other);

        RelativeLayout billLayout = (RelativeLayout) rootView.findViewById(R.id.my_bill_layout);
        RelativeLayout rechageLayout = (RelativeLayout) rootView.findViewById(R.id.one_rechage_layout);
        RelativeLayout codeSettingLayout = (RelativeLayout) rootView.findViewById(R.id.my_code_setting_layout);
        RelativeLayout cardLayout = (RelativeLayout) rootView.findViewById(R.id.my_card_bind);
        RelativeLayout repairLayout = (RelativeLayout) rootView.findViewById(R.id.my_repair_layout);
        RelativeLayout questionLayout = (RelativeLayout) rootView.findViewById(R.id.my_question);

        // Uses the static project name from MainUserActivity when it is set, and a fixed title
        // otherwise.
        if (MainUserActivity.projectName != null) {
            menuTitle.setText(MainUserActivity.projectName);
        } else {
            menuTitle.setText("蓝牙项目");
        }

        xizaoLayout.setOnClickListener(this);
        zaotangLayout.setOnClickListener(this);
        xiyiLayout.setOnClickListener(this);
        yinshuiLayout.setOnClickListener(this);
        chuifengjiLayout.setOnClickListener(this);
        otherLayout.setOnClickListener(this);

        billLayout.setOnClickListener(this);
        rechageLayout.setOnClickListener(this);
        codeSettingLayout.setOnClickListener(this);
        cardLayout.setOnClickListener(this);
        repairLayout.setOnClickListener(this);
        questionLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // A single Intent is shared by the branches that call setClass. The card branches build
        // their own Intent, and the question and gated branches may start nothing.
        Intent intent = new Intent();
        int id = v.getId();
        // Without an activity the click is ignored, because every branch needs one as its context.
        if (getActivity() != null) {
            if (id == R.id.one_xizao) {//洗澡
                intent.setClass(getActivity(), BathChoseActivity.class);
                startActivity(intent);
            } else if (id == R.id.one_zaotang) {//澡堂
                intent.setClass(getActivity(), BathOrderActivity.class);
                startActivity(intent);
            } else if (id == R.id.one_xiyi) {//洗衣
                intent.setClass(getActivity(), WashingChosActivity.class);
                startActivity(intent);
            } else if (id == R.id.one_yinshui) {//饮水机 5
                intent.setClass(getActivity(), DrinkChoseActivity.class);
                // Each device entry that opens a capture or drink screen passes its own
                // capture_type value (5, 7 or 255). The bath, bathhouse and laundry entries pass
                // none.
                intent.putExtra("capture_type", 5);
                startActivity(intent);
            } else if (id == R.id.one_chuifengji) {//吹风机 7
                intent.setClass(getActivity(), AdminCaptureActivity.class);
                intent.putExtra("capture_type", 7);
                startActivity(intent);
            } else if (id == R.id.one_other) {//其它设备 255
                intent.setClass(getActivity(), AdminCaptureActivity.class);
                intent.putExtra("capture_type", 255);
                startActivity(intent);
            } else if (id == R.id.my_bill_layout) {
                intent.setClass(getActivity(), MyBillInfoActivity.class);
                startActivity(intent);
            } else if (id == R.id.one_rechage_layout) {
                // Recharge, code setting and repair all need a project; a PrjID of 0 sends the
                // user to showBindTipsDialog instead.
                if (userInfo.PrjID == 0) {
                    showBindTipsDialog();
                } else {
                    intent.setClass(getActivity(), RechageActivity.class);
                    startActivity(intent);
                }
            } else if (id == R.id.my_code_setting_layout) {
                if (userInfo.PrjID == 0) {
                    showBindTipsDialog();
                } else {
                    fetchBathCode(userInfo);
                }
            } else if (id == R.id.my_card_bind) {
                // An isCard of 0 opens the scan screen; any other value opens the bound-card
                // screen.
                if (userInfo.isCard == 0) {
                    startActivity(new Intent(getActivity(), CardScanActivity.class));
                } else {
                    startActivity(new Intent(getActivity(), CardBindSucessActivity.class));
                }
            } else if (id == R.id.my_repair_layout) {
                if (userInfo.PrjID == 0) {
                    showBindTipsDialog();
                } else {
                    intent.setClass(getActivity(), RepairActivity.class);
                    startActivity(intent);
                }
            } else if (id == R.id.my_question) {
                // The question entry hands Common.URL plus a fixed h5 path to LoginUtils.question.
                LoginUtils.question(getActivity(), Common.URL + "/h5/cjwt.html");
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * 查询用户洗澡密码设置状态
     *
     * @param userInfo
     */
    private void fetchBathCode(final UserInfo userInfo) {
        // Sends accId and prjId along with the same loginCode, platform, version and token
        // parameters as the bill requests. Nothing is saved and no screen opens until a parsed
        // reply with data arrives.
        String url = Common.BASE_URL + "findIsBathUseCode";
        HttpUrl.Builder urlBuilder = HttpUrl.parse(url).newBuilder();
        urlBuilder.addQueryParameter("accId", userInfo.AccID + "");
        urlBuilder.addQueryParameter("prjId", userInfo.PrjID + "");
        // Joins phone and login code with a comma; for example, "123" and "abc" give "123,abc".
        String loginCode = String.format("%s,%s", userInfo.TelPhone, userInfo.loginCode);
        urlBuilder.addQueryParameter("loginCode", loginCode);
        urlBuilder.addQueryParameter("phoneSystem", "Android");//Android和IOS系统操作
        urlBuilder.addQueryParameter("version", AppConfig.version);
        urlBuilder.addQueryParameter("secretToken", AppConfig.secretToken);
        Request request = new Request.Builder().url(urlBuilder.build()).get().build();
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(12, TimeUnit.SECONDS)//设置连接超时时间
                .writeTimeout(12, TimeUnit.SECONDS)//设置写入超时时间
                .readTimeout(12, TimeUnit.SECONDS);//设置读取超时时间
        // Every hostname check is passed to the platform default verifier.
        builder.hostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
            }
        });
        OkHttpClient client = builder.build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // The body is read on the OkHttp worker thread, since string() blocks and consumes
                // it.
                final String responseData = response.body().string();
                final Activity activity = getActivity();
                // The activity is taken once, and that same instance is used for saving and for
                // starting the next screen inside the runnable.
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Gson gson = new Gson();
                        FindBathCodeResponse findBathCodeResponse = gson.fromJson(responseData, FindBathCodeResponse.class);
                        // A null reply or null data leaves the user on the menu, with nothing
                        // saved.
                        if (findBathCodeResponse != null) {
                            if (findBathCodeResponse.getData() != null) {
                                BathCodeInfo bathCodeInfo = new BathCodeInfo(findBathCodeResponse.getData().getBathCode(), findBathCodeResponse.getData().getIsbathpasswd(), findBathCodeResponse.getData().getStatus());
                                // The bath code info is saved through Common.saveBathCode before
                                // either screen is started.
                                Common.saveBathCode(activity, bathCodeInfo);
                                //跳转洗澡密钥设置页面
                                if (findBathCodeResponse.getData().getStatus().equals("1")) {
                                    activity.startActivity(new Intent(activity, CodeSettingSucessActivity.class));
                                } else {
                                    activity.startActivity(new Intent(activity, CodeSettingActivity.class));
                                }
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * 无绑定项目弹出提示
     */
    private void showBindTipsDialog() {
        // Builds the prompt on the inherited loadingHelper with setCancelable(false). Both button
        // listeners call dismiss, and the sure button also opens SearchBratheDeviceActivity with
        // capture_type 4.
        loadingHelper.setTitle(getString(R.string.tips)).setMessage(getString(R.string.bind_tips2))
                .setAnimation(DialogAnimation.Fadein).setCancelable(false).setCancelText(getString(R.string.cancel))
                .setCancelListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadingHelper.dismiss();
                    }
                }).setSureText(getString(R.string.sure)).setSureListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadingHelper.dismiss();
                Intent intent = new Intent();
                intent.setClass(getActivity(), SearchBratheDeviceActivity.class);
                intent.putExtra("capture_type", 4);
                startActivity(intent);
            }
        }).show();
    }

}

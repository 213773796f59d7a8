/*
 * Shows the modes offered for one hair-dryer or charging device in a grid and forwards the chosen
 * mode to EleUsingActivity. onCreate binds the views and listeners once through initViews, and
 * every onResume calls loadModels. loadModels reads the DeviceInfo extra, shows the user's balance
 * from shared preferences and fetches the mode list over HTTP off the main thread. The response is
 * parsed on the UI thread and fills models and the adapter. A grid tap copies the tapped entry
 * into selectedModel, and the confirm button sends selectedModel on, so a tap must come after a
 * successful load and the button after a tap.
 */
package com.sollator.zqxy.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.sollator.zqxy.AppConfig;
import com.sollator.zqxy.R;
import com.sollator.zqxy.adapter.ModelAdapter2;
import com.sollator.zqxy.common.Common;
import com.sollator.zqxy.databean.DeviceInfo;
import com.sollator.zqxy.databean.EleModelBean;
import com.sollator.zqxy.databean.EleModelEntity;
import com.sollator.zqxy.databean.WashingModelInfo;

import java.io.IOException;
import java.util.List;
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

public class ElectricityModelActivity extends BaseActivity implements View.OnClickListener {
    GridView gridView;

    Button modelButton;
    //操作名称（请选择充电订单）
    TextView modelChoseHint;

    TextView modelMoneyHint;
    // 可用余额:
    TextView modelMoney;
    TextView modelMoneyNo;

    /**
     * Set only by a successful response holding at least one entry. The grid item listener indexes
     * into it by position, so it stays null until the first such load.
     */
    private List<EleModelBean> models;

    private ModelAdapter2 adapter;
    /**
     * Null until a grid item is tapped, and onClick refuses to go on while it is still null.
     */
    private WashingModelInfo selectedModel;//需要被传到下一级的model
    private DeviceInfo deviceInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_electricity_model);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not only the first, so the balance and the mode list are fetched
        // again each time the screen returns to the foreground.
        loadModels();
    }

    @Override
    public void showWaitDialog() {
        super.showWaitDialog();
    }

    private void loadModels() {
        // The extras must carry a DeviceInfo under "mDeviceInfo"; the getDsbtypeid call below
        // dereferences it without a null check.
        Bundle bundle = getIntent().getExtras();
        deviceInfo = (DeviceInfo) bundle.getSerializable("mDeviceInfo");
        // Only types 7 and 8 replace the hint text; any other type keeps the text the layout set.
        switch (deviceInfo.getDsbtypeid()) {
            case 7://吹风机
                modelChoseHint.setText("请选择吹风机订单");
                break;
            case 8://充电
                modelChoseHint.setText("请选择充电订单");
                break;
            default:
                break;
        }

        prefs = getSharedPreferences("adminInfo", Context.MODE_PRIVATE);
        userInfo = Common.getUserInfo(prefs);
        // The shown balance is the account money plus the given money, formatted with the yuan1
        // string resource.
        modelMoney.setText(Common.getShowMonty(userInfo.AccMoney + userInfo.GivenAccMoney, getString(R.string.yuan1)));
        // For group 1 the modelMoneyNo view is hidden, and with it the way onClick offers to close
        // the screen.
        if (userInfo.GroupID == 1) {
            modelMoneyNo.setVisibility(View.GONE);
        }
        // The query carries the project, the device type, a loginCode formed as phone and login
        // code joined by a comma (phone A and code B give "A,B"), the platform, the app version
        // and the token.
        HttpUrl.Builder urlBuilder =
                HttpUrl.parse(Common.BASE_URL + "xyms").newBuilder();
        urlBuilder.addQueryParameter("PrjID", String.valueOf(deviceInfo.PrjID));
        urlBuilder.addQueryParameter("devType", String.valueOf(deviceInfo.DevTypeID));
        urlBuilder.addQueryParameter("loginCode", String.format("%s,%s", userInfo.TelPhone, userInfo.loginCode));
        urlBuilder.addQueryParameter("phoneSystem", "Android");
        urlBuilder.addQueryParameter("version", AppConfig.version);
        urlBuilder.addQueryParameter("secretToken", AppConfig.secretToken);
        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .get()
                .build();
        // A new client is built on every load, with 12-second connect, write and read timeouts.
        // Its hostname check hands each host and session to the platform's default
        // HttpsURLConnection verifier.
        OkHttpClient okHttpClient = new OkHttpClient.Builder() // Trust android 系统证书
                .connectTimeout(12, TimeUnit.SECONDS)
                .writeTimeout(12, TimeUnit.SECONDS)
                .readTimeout(12, TimeUnit.SECONDS)
                .hostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                    }
                })
                .build();
        // enqueue runs the call on a background thread, so both callbacks post to runOnUiThread
        // before they show toasts or touch views.
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showToast("网络连接失败,请稍后重试");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read to a string here on the callback thread, because reading it is
                // blocking I/O. The string must be complete before the UI runnable parses it.
                final String body = response.body().string();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A null entity means the body could not be parsed. Only an error_code of
                        // "0" with a non-empty list fills the grid; otherwise the toast says the
                        // modes are not set or shows the server's message.
                        EleModelEntity entity = Common.fromJson(body, EleModelEntity.class);
                        if (entity == null) {
                            showToast("数据加载失败,请稍后重试");
                            return;
                        }
                        if ("0".equals(entity.getError_code())) {
                            if (entity.getData() != null && entity.getData().size() > 0) {
                                models = entity.getData();
                                adapter.setData(models);
                                gridView.setAdapter(adapter);
                            } else {
                                showToast("模式未设置!");
                            }
                        } else {
                            showToast(entity.getMessage());
                        }
                    }
                });
            }
        });
    }

    private void initViews() {
        initTitleBar("模式选择");
        gridView = (GridView) findViewById(R.id.gv_model);
        modelButton = (Button) findViewById(R.id.ele_model_btn);
        modelChoseHint = (TextView) findViewById(R.id.ele_model_chose);

        modelMoneyHint = (TextView) findViewById(R.id.model_monney_hint);
        modelMoney = (TextView) findViewById(R.id.model_monney);
        modelMoneyNo = (TextView) findViewById(R.id.model_monney_no);
        modelMoneyNo.setOnClickListener(this);
        modelButton.setOnClickListener(this);
        // One adapter instance is reused: each successful load replaces its data and sets it on
        // the grid again.
        adapter = new ModelAdapter2(this);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Copies the bean's fields into a WashingModelInfo, the type that onClick sends to
                // the next screen under "model_chose".
                EleModelBean bean = models.get(position);
                selectedModel = new WashingModelInfo();
                selectedModel.setDescname(bean.getDescname());
                selectedModel.setDevtypeid(bean.getDevtypeid());
                selectedModel.setMoney(bean.getMoney());
                selectedModel.setTimes(bean.getTimes());
                selectedModel.setTypeid(bean.getTypeid());
                selectedModel.setTypename(bean.getTypename());
                selectedModel.setTypevalue(bean.getTypevalue());


                // 自行添加选择状态
                for (int i = 0; i < models.size(); i++) {
                    models.get(i).setPrjID("1");
                }
                models.get(position).setPrjID("0");

                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // modelMoneyNo closes the screen without choosing a mode.
        if (v.getId() == R.id.model_monney_no) {
            finish();
        } else if (v.getId() == R.id.ele_model_btn) {
            if (selectedModel == null) {
                showToast("请选择模式");
                return;
            }

            // Only the selected model goes into the extras, not the DeviceInfo. finish() after
            // startActivity takes this screen off the back stack.
            Intent intent = new Intent(this, EleUsingActivity.class);

            Bundle bundle = new Bundle();
            bundle.putSerializable("model_chose", selectedModel);
            intent.putExtras(bundle);

            startActivity(intent);
            finish();
        }
    }

}

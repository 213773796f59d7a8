/*
 * Shows the user's recharge bills in a paged list with pull-to-refresh and load-more, built like
 * the consumption list but without an in-flight flag. Each page comes from personBillList through
 * OkHttp; the reply is parsed on the UI thread and appended to allBills, which the adapter then
 * shows. pageNum, bills and allBills are shared by the refresh and load-more listeners, onResume
 * and the callbacks.
 */
package com.sollator.zqxy.bill;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.sollator.zqxy.AppConfig;
import com.sollator.zqxy.R;
import com.sollator.zqxy.adapter.BillAdapter;
import com.sollator.zqxy.common.Common;
import com.sollator.zqxy.databean.BillInfoBean;
import com.sollator.zqxy.response.BillEntity;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.io.IOException;
import java.util.ArrayList;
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

/**
 * 充值账单页面
 */
public class RechargeBillFragment extends BaseFragment {

    private ListView listView;
    private BillAdapter adapter;
    private SmartRefreshLayout refreshLayout;
    private List<BillInfoBean> bills;
    /**
     * Sent as CurNum; starts at 1, reset by refresh, raised by load-more, and lowered again only
     * when a load-more call fails at the network level.
     */
    private int pageNum = 1;

    /**
     * Pages gathered since the last refresh; refresh swaps in a new list, and the adapter keeps
     * the old one until the next non-empty page calls setData.
     */
    private List<BillInfoBean> allBills = new ArrayList<>();

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_bill;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected void initViews() {
        super.initViews();
        // bindViews must come before setListeners, which attaches to refreshLayout, and userInfo
        // must be loaded before onResume triggers the first request.
        bindViews();
        loadUserInfo();
        setListeners();
    }

    private void bindViews() {
        listView = rootView.findViewById(R.id.lv_bill);
        refreshLayout = rootView.findViewById(R.id.refreshLayout);

        if (adapter == null) {
            adapter = new BillAdapter(getActivity());
        }
        listView.setAdapter(adapter);

        refreshLayout.setEnableOverScrollBounce(false);
    }

    private void setListeners() {
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {

            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                // Refresh restarts from page one with an empty accumulated list, so the reply
                // becomes the whole list.
                pageNum = 1;
                if (bills != null) {
                    bills.clear();
                }
                allBills = new ArrayList<>();
                requestBills();
            }
        });
        refreshLayout.setOnLoadmoreListener(new OnLoadmoreListener() {

            @Override
            public void onLoadmore(RefreshLayout refreshLayout) {
                // Advances before the call; onFailure steps it back when a load-more fails.
                pageNum++;
                requestBills();
            }
        });
    }

    private void loadUserInfo() {
        prefs = getActivity().getSharedPreferences("adminInfo",
                Context.MODE_PRIVATE);
        userInfo = Common.getUserInfo(prefs);
    }

    @Override
    public void onResume() {
        super.onResume();
        // bills is only the last page received, so a missing or empty last page triggers a fetch
        // of the current pageNum on each resume, whether or not a call is already running.
        if (bills == null || bills.isEmpty()) {
            requestBills();
        } else {
            adapter.setData(allBills);
            adapter.notifyDataSetChanged();
        }

    }

    /**
     * 获取充值账单
     */
    private void requestBills() {
        HttpUrl.Builder builder = HttpUrl.parse(Common.BASE_URL + "personBillList").newBuilder();
        builder.addQueryParameter("TelPhone", String.valueOf(userInfo.TelPhone));
        builder.addQueryParameter("PrjID", String.valueOf(userInfo.PrjID));
        builder.addQueryParameter("GroupID", "2");
        builder.addQueryParameter("BeginDT", "2017-01-01 12:00");
        builder.addQueryParameter("EndDT", Common.timeconvertHHmm(System.currentTimeMillis()));
        builder.addQueryParameter("CurNum", String.valueOf(pageNum));
        // RecTypeID 3 is the only query value that differs from the consumption list request; the
        // range ends at the current time as formatted by Common.timeconvertHHmm.
        builder.addQueryParameter("RecTypeID", "3");

        // loginCode is sent as the phone number and login code joined by a comma.
        builder.addQueryParameter("loginCode", String.format("%s,%s", userInfo.TelPhone, userInfo.loginCode));
        builder.addQueryParameter("phoneSystem", "Android");
        builder.addQueryParameter("version", AppConfig.version);
        builder.addQueryParameter("secretToken", AppConfig.secretToken);

        Request request = new Request.Builder().url(builder.build()).get().build();
        // A new client per request, with 12-second connect, write and read timeouts and a hostname
        // verifier that defers to the platform default.
        new OkHttpClient.Builder().connectTimeout(12, TimeUnit.SECONDS)
                .writeTimeout(12, TimeUnit.SECONDS).readTimeout(12, TimeUnit.SECONDS)
                .hostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname,
                                session);
                    }
                }).build().newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Read on OkHttp's background thread because string() does blocking I/O; the HTTP
                // status is not checked, so any body goes to the parser.
                final String body = response.body().string();
                Activity activity = getActivity();
                // A detached fragment drops the reply.
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // Indicators stop before parsing, so they end even when the body yields no
                        // data.
                        finishRefreshing(refreshLayout);
                        // A null result or null data leaves the list and pageNum as they were; an
                        // empty page also leaves the list unchanged.
                        BillEntity result = Common.fromJson(body, BillEntity.class);
                        if (result != null && result.getData() != null) {
                            bills = result.getData();
                            if (bills != null && !bills.isEmpty()) {
                                for (int i = 0; i < bills.size(); i++) {
                                    allBills.add(bills.get(i));
                                }
                                adapter.setData(allBills);
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                });
            }

            @Override
            public void onFailure(Call call, IOException e) {
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // A failed load-more gives its page back so the next try asks for it again.
                        if (refreshLayout != null && refreshLayout.isLoading() && pageNum > 1) {
                            pageNum--;
                        }
                        // No message is shown on failure; only the indicators stop and the list
                        // keeps what it showed.
                        finishRefreshing(refreshLayout);
                    }
                });
            }
        });
    }
}

/*
 * Lists bill records page by page from the personBillList endpoint with RecTypeID 0, folding bonus
 * rows into their recharge rows and appending each page to the list behind the adapter. The first
 * request is made from loadUserInfo during initViews, behind a loading dialog. Later requests come
 * from pull-to-refresh, which goes back to page 1 with emptied lists, and from load-more, which
 * asks for the next page. Both network callbacks close the dialog if it is open and call
 * finishRefreshing on the UI thread, while pageNum, bills and allBills carry the paging state
 * between calls.
 */
package com.sollator.zqxy.bill;

import android.app.Activity;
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
import com.sollator.zqxy.utils.DialogFactory;
import com.sollator.zqxy.widget.LoadingDialog2;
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

public class QueryBillFragment extends BaseFragment {

    private ListView billList;//账单列表
    private SmartRefreshLayout refreshLayout;//最外层刷新控件
    /**
     * The page number sent as CurNum counts from 1. A refresh sets it to 1, load-more raises it
     * before fetching, and a failed request lowers it when it is above 1; for example, a failed
     * page 3 returns it to 2.
     */
    private int pageNum = 1;//页号
    private BillAdapter adapter;
    /**
     * Holds only the visible rows of the latest parsed reply. It is null until the first one
     * arrives, and loadUserInfo checks it to decide whether to fetch.
     */
    private List<BillInfoBean> bills;
    /**
     * All visible rows since the last refresh, appended page after page. This is the list passed
     * to the adapter.
     */
    private List<BillInfoBean> allBills = new ArrayList<>();
    /**
     * Set only for the first load in loadUserInfo. Refresh and load-more show no dialog, and the
     * isShowing checks in the callbacks skip dismiss once the dialog is gone.
     */
    private LoadingDialog2 loadingDialog2;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_bill;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected void initViews() {
        super.initViews();
        initListViews();
        // Runs after initListViews because it may call the adapter, and it sets userInfo before
        // fetchBills reads it.
        loadUserInfo();//加载用户信息
        setListeners();
    }

    /**
     * 初始化其它视图
     */
    private void initListViews() {
        billList = (ListView) rootView.findViewById(R.id.lv_bill);
        refreshLayout = (SmartRefreshLayout) rootView.findViewById(R.id.refreshLayout);
        // Keeps an adapter created earlier on this instance, along with its rows, if the views are
        // set up again.
        if (adapter == null) {
            adapter = new BillAdapter(getActivity());
        }
        billList.setAdapter(adapter);
        refreshLayout.setEnableOverScrollBounce(false);
    }

    /**
     * 设置监听器
     */
    private void setListeners() {
        /**
         * 下拉刷新
         */
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                // Resets to page 1 and gives allBills a new empty list, so the refreshed first
                // page starts a clean collection.
                pageNum = 1;
                if (bills != null)
                    bills.clear();
                allBills = new ArrayList<>();
                fetchBills();
            }
        });
        /**
         * 上拉加载
         */
        refreshLayout.setOnLoadmoreListener(new OnLoadmoreListener() {
            @Override
            public void onLoadmore(RefreshLayout refreshlayout) {
                // The page is raised before the request, and a failure steps it back.
                pageNum++;
                fetchBills();
            }
        });
    }

    /**
     * 加载用户信息
     */
    private void loadUserInfo() {
        prefs = getActivity().getSharedPreferences("adminInfo", Activity.MODE_PRIVATE);
        userInfo = Common.getUserInfo(prefs);
        // On a new fragment, bills is null, so the first page is requested behind the dialog. If
        // bills already has rows, the collected allBills is rebound with no request.
        if (bills == null || bills.isEmpty()) {
            loadingDialog2 = DialogFactory.getInstance().showLoadingDialog(getActivity(), "查询.");
            fetchBills();
        } else {
            adapter.setData(allBills);
            adapter.notifyDataSetChanged();
        }
    }

    private void fetchBills() {
        //查询账单
        String url = Common.BASE_URL + "personBillList";
        // HttpUrl.parse yields null for a string that is not a valid http or https URL, and
        // newBuilder would then throw, so BASE_URL must be well formed.
        HttpUrl.Builder urlBuilder = HttpUrl.parse(url).newBuilder();
        urlBuilder.addQueryParameter("TelPhone", userInfo.TelPhone + "");
        urlBuilder.addQueryParameter("PrjID", userInfo.PrjID + "");
        urlBuilder.addQueryParameter("GroupID", "2");
        urlBuilder.addQueryParameter("BeginDT", "2017-01-01 12:00");
        urlBuilder.addQueryParameter("EndDT", Common.timeconvertHHmm(System.currentTimeMillis()));//结束时间，当前时间
        urlBuilder.addQueryParameter("CurNum", pageNum + "");//第几页，默认第1页
        urlBuilder.addQueryParameter("RecTypeID", "0");
        // Sent as phone and login code with a comma between them; for example, "123" and "abc"
        // become "123,abc".
        String loginCode = String.format("%s,%s", userInfo.TelPhone, userInfo.loginCode);
        urlBuilder.addQueryParameter("loginCode", loginCode);//用户名和登录码
        urlBuilder.addQueryParameter("phoneSystem", "Android");//Android和IOS系统操作
        urlBuilder.addQueryParameter("version", AppConfig.version);
        urlBuilder.addQueryParameter("secretToken", AppConfig.secretToken);
        Request request = new Request.Builder().url(urlBuilder.build()).get().build();
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(12, TimeUnit.SECONDS)//设置连接超时时间
                .writeTimeout(12, TimeUnit.SECONDS)//设置写入超时时间
                .readTimeout(12, TimeUnit.SECONDS);//设置读取超时时间
        // Hostname checks go to the platform default verifier used by HttpsURLConnection.
        builder.hostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
            }
        });
        OkHttpClient client = builder.build();
        Call call = client.newCall(request);
        // OkHttp calls back on a worker thread. Each handler checks getActivity and moves its work
        // onto the UI thread, and drops the result if the fragment is detached.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                final Activity activity = getActivity();
                if (activity == null)
                    return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog is closed on failure as well as on success, so the first load
                        // never leaves it open when the activity is still present.
                        if (loadingDialog2 != null && loadingDialog2.isShowing()) {
                            loadingDialog2.dismiss();
                        }
                        finishRefreshing(refreshLayout);
                        // Steps back any page above 1 so the next load-more asks for the failed
                        // page again. A failed page-1 request keeps it at 1.
                        if (pageNum > 1)
                            pageNum--;
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // string() blocks and consumes the body, so it is read on the worker thread before
                // the hop to the UI thread.
                final String responseData = response.body().string();
                final Activity activity = getActivity();
                if (activity == null)
                    return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (loadingDialog2 != null && loadingDialog2.isShowing()) {
                            loadingDialog2.dismiss();
                        }
                        finishRefreshing(refreshLayout);
                        // If the entity or its data list is null, pageNum, bills, allBills and the
                        // adapter are all left unchanged.
                        BillEntity billEntity = Common.fromJson(responseData, BillEntity.class);
                        if (billEntity != null && billEntity.getData() != null) {
                            bills = new ArrayList<>();
                            List<BillInfoBean> data = billEntity.getData();
                            /**
                             * 纠正数据：将充值赠送金额记到同一时间的充值记录上，并隐藏赠送记录
                             */
                            for (int i = 0; i < data.size(); i++) {
                                // A 充值赠送 row is always flagged with zStag -1, and its DealMoney is
                                // given through setzSong to each 充值 row with an equal DealDT in
                                // this page. Example: [P 充值 09:30 amount 100, Q 充值赠送 09:30 amount
                                // 10] makes P receive 10 and leaves only P visible.
                                String CONSUME_TYPE = data.get(i).getConsumeType();
                                if (CONSUME_TYPE != null) {
                                    if (CONSUME_TYPE.equals("充值赠送")) {
                                        data.get(i).setzStag(-1);
                                        for (int j = 0; j < data.size(); j++) {
                                            String cType = data.get(j).getConsumeType();
                                            if (data.get(j).getDealDT().equals(data.get(i).getDealDT()) && "充值".equals(cType)) {
                                                data.get(j).setzSong(data.get(i).getDealMoney());
                                            }
                                        }
                                    }
                                }
                            }
                            // Flagged rows are left out; the rest keep their order from the reply.
                            for (int i = 0; i < data.size(); i++) {
                                if (data.get(i).getzStag() != -1)
                                    bills.add(data.get(i));
                            }
                            // Rows are appended to allBills only when the page has visible rows;
                            // an empty page leaves the list and adapter as they were.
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
        });
    }
}

/*
 * Shows the user's bill records as a paged list. Each page is fetched from the personBillList
 * endpoint with OkHttp, corrected on the UI thread and appended to a running list that backs the
 * adapter. Pull-to-refresh resets to page 1 and empties the collected rows, and load-more advances
 * pageNum before it fetches. initViews must run before any fetch, because fetchBills reads
 * userInfo and the response handler uses adapter and refreshLayout. onResume fetches only when
 * nothing has been loaded yet; otherwise it rebinds the rows already collected.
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
 * Uses rootView, prefs, userInfo and finishRefreshing from BaseFragment. This class sets prefs and
 * userInfo and only reads or calls the others.
 */
public class BillListFragment extends BaseFragment {

    private ListView billList;//账单列表
    private SmartRefreshLayout refreshLayout;//最外层刷新控件
    /**
     * The page sent as CurNum counts from 1. It is page 1 on the first load and after each
     * refresh, then 2, 3 and so on as each load-more raises it before fetching.
     */
    private int pageNum = 1;//页号
    private BillAdapter adapter;
    /**
     * Holds only the visible rows of the latest parsed response. It stays null until the first
     * successful parse, and onResume treats null or empty as nothing loaded yet.
     */
    private List<BillInfoBean> bills;
    /**
     * Every visible row gathered since the last refresh, in page order. Each page's rows are
     * appended here, and this is the list handed to the adapter.
     */
    private List<BillInfoBean> allBills = new ArrayList<>();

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
        loadUserInfo();//加载用户信息
        setListeners();
    }

    /**
     * 初始化其它视图
     */
    private void initListViews() {
        billList = (ListView) rootView.findViewById(R.id.lv_bill);
        refreshLayout = (SmartRefreshLayout) rootView.findViewById(R.id.refreshLayout);
        // If initListViews runs again on the same fragment instance, the existing adapter is
        // reused, so the rows already set on it are kept.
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
                // Starts over from page 1. Because allBills is given a new empty list, the first
                // page of the new load is not added after rows from the earlier load.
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
                // pageNum is advanced before the request; the failure handler lowers it again when
                // a load-more fails.
                pageNum++;
                fetchBills();
            }
        });
    }

    /**
     * 加载用户信息
     */
    private void loadUserInfo() {
        // This must run before any fetchBills, which reads TelPhone, PrjID and loginCode from
        // userInfo.
        prefs = getActivity().getSharedPreferences("adminInfo", Activity.MODE_PRIVATE);
        userInfo = Common.getUserInfo(prefs);
    }

    @Override
    public void onResume() {
        super.onResume();
        // bills works as the loaded flag. It is null before any parsed reply and emptied by a
        // refresh, and in both cases the current pageNum is requested. Otherwise the collected
        // allBills is rebound without a network call.
        if (bills == null || bills.isEmpty()) {
            fetchBills();
        } else {
            adapter.setData(allBills);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Sends one GET for the current pageNum and handles the reply asynchronously. Both callbacks
     * run on an OkHttp worker thread, so all view and field changes are posted to the UI thread. A
     * result is dropped when the fragment has no activity.
     */
    private void fetchBills() {
        //查询账单
        String url = Common.BASE_URL + "personBillList";
        // HttpUrl.parse returns null for text it cannot read as an http or https URL, so BASE_URL
        // must form a valid URL or newBuilder throws.
        HttpUrl.Builder urlBuilder = HttpUrl.parse(url).newBuilder();
        urlBuilder.addQueryParameter("TelPhone", userInfo.TelPhone + "");
        urlBuilder.addQueryParameter("PrjID", userInfo.PrjID + "");
        urlBuilder.addQueryParameter("GroupID", "2");
        urlBuilder.addQueryParameter("BeginDT", "2017-01-01 12:00");
        urlBuilder.addQueryParameter("EndDT", Common.timeconvertHHmm(System.currentTimeMillis()));//结束时间，当前时间
        urlBuilder.addQueryParameter("CurNum", pageNum + "");//第几页，默认第1页
        urlBuilder.addQueryParameter("RecTypeID", "1");
        // Phone and login code are joined by a comma; for example, TelPhone "123" and loginCode
        // "abc" give "123,abc".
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
        // Each check is handed to the platform default verifier, so hostnames are judged the same
        // way as for HttpsURLConnection.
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
                final Activity activity = getActivity();
                if (activity == null)
                    return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A failed load-more gives its page back so the next try asks for it again.
                        if (refreshLayout != null && refreshLayout.isLoading() && pageNum > 1)
                            pageNum--;
                        finishRefreshing(refreshLayout);
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // The body is read here on the worker thread, because string() blocks on the
                // network and consumes the body. Only the finished String reaches the UI runnable.
                final String responseData = response.body().string();
                final Activity activity = getActivity();
                if (activity == null)
                    return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finishRefreshing(refreshLayout);
                        BillEntity billEntity = Common.fromJson(responseData, BillEntity.class);
                        if (billEntity != null && billEntity.getData() != null) {
                            bills = new ArrayList<>();
                            List<BillInfoBean> data = billEntity.getData();
                            /**
                             * 纠正数据：将充值赠送金额记到同一时间的充值记录上，并隐藏赠送记录
                             */
                            for (int i = 0; i < data.size(); i++) {
                                // Each 充值赠送 row is flagged with zStag -1, even when no 充值 row
                                // matches it. Its DealMoney is passed through setzSong to every 充值
                                // row whose DealDT string is equal. Example: [A 充值 10:00 amount
                                // 50, B 充值赠送 10:00 amount 5, C other 11:00] gives A setzSong(5)
                                // and leaves bills = [A, C]. Only rows within the same page are
                                // matched.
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
                            // Keeps the response order and drops only the flagged rows.
                            for (int i = 0; i < data.size(); i++) {
                                if (data.get(i).getzStag() != -1)
                                    bills.add(data.get(i));
                            }
                            // A page with no visible rows leaves allBills and the adapter as they
                            // were.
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

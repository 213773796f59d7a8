/*
 * Drives a drill-down picker for bath water meters: starting from the area list loaded at startup,
 * each tap in a full-screen popup requests the next level (area, sub-area, building, bath room)
 * from the server, and picking a bath room fills the grid with its water meters and their free and
 * in-use counts. The three loaders share one pattern: build a GET URL with project and login
 * parameters, enqueue it on httpClient, read the body on the network thread, then parse and apply
 * it on the UI thread. currentLevel ties the pieces together by choosing which cached list a tap
 * or the back button indexes. The selected names and selectedPathBuilder hold the path text, shown
 * in the popup and, after dismissal, on the query view.
 */
package com.sollator.zqxy.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sollator.zqxy.AppConfig;
import com.sollator.zqxy.R;
import com.sollator.zqxy.adapter.AreaAdapter;
import com.sollator.zqxy.adapter.WaterMeterAdapter;
import com.sollator.zqxy.common.Common;
import com.sollator.zqxy.databean.AreaInfo;
import com.sollator.zqxy.databean.BathRoomInfo;
import com.sollator.zqxy.databean.BathWaterMeterInfo;
import com.sollator.zqxy.response.AreaInfoResponse;
import com.sollator.zqxy.response.BathRoomResponse;
import com.sollator.zqxy.response.FindBathWaterMeterResponse;
import com.sollator.zqxy.utils.StatusBarUtil2;
import com.sollator.zqxy.widget.CommonPopup;
import com.sollator.zqxy.widget.MyGridView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

public class BathOrderActivity extends BaseActivity implements View.OnClickListener {
    private TextView freeCountView, inUseCountView, queryView, selectedPathView;
    private MyGridView gridView;
    private float spacing = 5f;
    /**
     * Cached lists for each level, kept so the back button can show a parent level again without
     * another request; bath rooms are stored as AreaInfo so the same adapter can show them.
     */
    private List<AreaInfo> areaList, subAreaList, buildingList, bathRoomList;
    private List<BathWaterMeterInfo> waterMeterList;
    // 1-3: area levels (AreaMark), 4: bath rooms
    private int currentLevel;
    private AreaAdapter areaAdapter;
    private WaterMeterAdapter waterMeterAdapter;
    private CommonPopup areaPopup;
    private View popupView;
    private ListView popupListView;
    private LinearLayout backLayout;
    /**
     * Names picked at each level, joined by the item-click handler into the path text; the dismiss
     * listener clears them all to empty, so the path restarts on the next browse.
     */
    private String selectedAreaName, selectedSubAreaName, selectedBuildingName, selectedBathRoomName, selectedBathroomId;
    /**
     * Holds the path text, rebuilt from scratch with the 已选： prefix on each tap and stripped of
     * that prefix when the popup closes.
     */
    private StringBuffer selectedPathBuilder;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bath_order);
        StatusBarUtil2.setStatusBarColor(BathOrderActivity.this, getResources().getColor(R.color.base_color), 0);
        initViews();
        initData();
    }

    private void initData() {
        prefs = getSharedPreferences("adminInfo", MODE_PRIVATE);
        userInfo = Common.getUserInfo(prefs);
        selectedPathBuilder = new StringBuffer();
        areaAdapter = new AreaAdapter(this);
        waterMeterAdapter = new WaterMeterAdapter(this);
        gridView.setAdapter(waterMeterAdapter);

        // The first request uses area id 0; whatever level the reply's AreaMark reports decides
        // which list it fills.
        loadAreas(0);
    }

    private void initViews() {
        initTitleBar("澡堂");
        freeCountView = findViewById(R.id.bath_order_dev_status_1);
        inUseCountView = findViewById(R.id.bath_order_dev_status_2);
        queryView = findViewById(R.id.bath_order_query_tv);
        gridView = findViewById(R.id.bath_order_gv);

        queryView.setOnClickListener(this);
    }

    /**
     * Fetches the child areas of areaId. The level comes from the first returned item's AreaMark,
     * so the reply, not the caller, decides whether it fills areaList, subAreaList or
     * buildingList; a mark outside 1 to 3 still sets currentLevel but shows nothing. An empty or
     * unparsable reply only shows a no-data toast and leaves the popup on its previous list.
     */
    private void loadAreas(int areaId) {
        showWaitDialog();
        HttpUrl.Builder urlb = HttpUrl.parse(Common.BASE_URL + "areainfo").newBuilder();
        urlb.addQueryParameter("AreaID", String.valueOf(areaId));
        urlb.addQueryParameter("PrjID", String.valueOf(userInfo.PrjID));
        // loginCode is sent as phone and code joined by a comma, e.g. phone 555 and code xyz give
        // 555,xyz; the other two loaders send it the same way.
        urlb.addQueryParameter("loginCode", String.format("%s,%s", userInfo.TelPhone, userInfo.loginCode));
        urlb.addQueryParameter("phoneSystem", "Android");
        urlb.addQueryParameter("version", AppConfig.version);
        urlb.addQueryParameter("secretToken", AppConfig.secretToken);
        Request request = new Request.Builder()
                .url(urlb.build()).get()
                .build();
        // On failure the wait dialog is hidden and nothing else changes, so the popup stays on its
        // current list.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                hideWaitDialog();
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                hideWaitDialog();
                // The body is read here on the network thread, since reading it blocks and it can
                // be consumed only once; only the parsed result touches views, inside
                // runOnUiThread.
                final String body = response.body().string();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AreaInfoResponse res = Common.fromJson(body, AreaInfoResponse.class);
                        if (res == null || res.getArlist() == null || res.getArlist().isEmpty()) {
                            showToast(getString(R.string.no_data));
                            return;
                        }
                        currentLevel = res.getArlist().get(0).AreaMark;
                        switch (currentLevel) {
                            case 1:
                                areaList = res.getArlist();
                                showPopup(areaList);
                                break;
                            case 2:
                                subAreaList = res.getArlist();
                                showPopup(subAreaList);
                                break;
                            case 3:
                                buildingList = res.getArlist();
                                showPopup(buildingList);
                                break;
                        }
                    }
                });
            }
        });
    }

    /**
     * Fetches the bath rooms of a building, sent as floorId. Unlike loadAreas, the level is fixed
     * at 4 rather than read from the reply, and each BathRoomInfo is copied into an AreaInfo with
     * mark 4, its bathroom id in AreaID and its name in AreaName, so the popup adapter and the tap
     * handler treat rooms like any other level.
     */
    private void loadBathRooms(int buildingId) {
        showWaitDialog();
        HttpUrl.Builder urlb = HttpUrl.parse(Common.BASE_URL + "findBathRooms").newBuilder();
        urlb.addQueryParameter("floorId", String.valueOf(buildingId));
        // Parameter names here are lower camel case (prjId), unlike PrjID in loadAreas; each
        // endpoint is sent its own spelling.
        urlb.addQueryParameter("prjId", String.valueOf(userInfo.PrjID));
        urlb.addQueryParameter("loginCode", String.format("%s,%s", userInfo.TelPhone, userInfo.loginCode));
        urlb.addQueryParameter("phoneSystem", "Android");
        urlb.addQueryParameter("version", AppConfig.version);
        urlb.addQueryParameter("secretToken", AppConfig.secretToken);
        Request request = new Request.Builder()
                .url(urlb.build()).get()
                .build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                hideWaitDialog();
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                hideWaitDialog();
                final String body = response.body().string();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BathRoomResponse res = Common.fromJson(body, BathRoomResponse.class);
                        if (res == null || res.getData() == null || res.getData().getList() == null || res.getData().getList().isEmpty()) {
                            showToast(getString(R.string.no_data));
                            return;
                        }
                        currentLevel = 4;
                        List<BathRoomInfo> data = res.getData().getList();
                        bathRoomList = new ArrayList<>();
                        for (BathRoomInfo info : data) {
                            bathRoomList.add(new AreaInfo(4, info.getBathroomId(), info.getBathroomName()));
                        }
                        showPopup(bathRoomList);
                    }
                });
            }
        });
    }

    /**
     * Loads the meters of a bath room into the grid and closes the popup. selectedBathroomId is
     * set before the request, right after the tap handler cleared it, so it holds the room just
     * chosen. An empty list is accepted, unlike in the other loaders: the grid empties and the
     * counts still update. The popup is dismissed only when a usable reply arrives, so on failure
     * or a no-data reply the user stays on the room list.
     */
    private void loadWaterMeters(int bathroomId) {
        showWaitDialog();
        selectedBathroomId = String.valueOf(bathroomId);
        HttpUrl.Builder urlb = HttpUrl.parse(Common.BASE_URL + "findBathWaterMeter").newBuilder();
        urlb.addQueryParameter("bathroomId", selectedBathroomId);
        urlb.addQueryParameter("prjId", String.valueOf(userInfo.PrjID));
        urlb.addQueryParameter("loginCode", String.format("%s,%s", userInfo.TelPhone, userInfo.loginCode));
        urlb.addQueryParameter("phoneSystem", "Android");
        urlb.addQueryParameter("version", AppConfig.version);
        urlb.addQueryParameter("secretToken", AppConfig.secretToken);
        Request request = new Request.Builder()
                .url(urlb.build()).get()
                .build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                hideWaitDialog();
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                hideWaitDialog();
                final String body = response.body().string();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        FindBathWaterMeterResponse res = Common.fromJson(body, FindBathWaterMeterResponse.class);
                        if (res == null || res.getData() == null || res.getData().getList() == null) {
                            showToast(getString(R.string.no_data));
                            return;
                        }
                        waterMeterList = res.getData().getList();
                        waterMeterAdapter.setData(waterMeterList);
                        waterMeterAdapter.notifyDataSetChanged();
                        // Counts come from the reply's own fields, not from the list size; the
                        // texts read as free: N units and in use: N units.
                        freeCountView.setText(String.format(Locale.getDefault(), "空闲：%d台", res.getData().getFreeCount()));
                        inUseCountView.setText(String.format(Locale.getDefault(), "使用中：%d台", res.getData().getUseCount()));
                        // Dismissing fires the listener set in showPopup, which moves the path
                        // text onto the query view.
                        areaPopup.dismiss();
                    }
                });
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Reopens the picker at the top level from the cached areaList without asking the server
        // again; currentLevel is reset so taps index areaList.
        if (view.getId() == R.id.bath_order_query_tv) {
            showPopup(areaList);
            currentLevel = 1;
        }
    }

    /**
     * While the popup is open, only the list in the existing view is swapped, so drilling down or
     * going back happens in one window. Otherwise a new view is inflated and a full-screen popup
     * is shown anchored below the query view, with a fresh dismiss listener.
     */
    private void showPopup(List<AreaInfo> list) {
        if (areaPopup != null && areaPopup.getPopupWindow().isShowing()) {
            bindPopupList(popupView, list);
        } else {
            popupView = LayoutInflater.from(BathOrderActivity.this).inflate(R.layout.pop_bath_order_style, null);
            bindPopupList(popupView, list);
            areaPopup = new CommonPopup.PopupBuilder(this)
                    .setView(popupView)
                    .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
                    .size(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
                    .create()
                    .showAsDropDown(queryView);
            areaPopup.getPopupWindow().setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    queryView.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.mipmap.pull_down), null);
                    // strip the "已选：" prefix and show the selected path
                    if (selectedPathBuilder.length() > 3 && selectedPathBuilder.toString().contains("已选：")) {
                        // The prefix is three characters, so deleting 0 to 3 removes exactly it:
                        // 已选：East-B1 becomes East-B1. The contains check keeps a second dismissal
                        // from cutting into the names.
                        selectedPathBuilder.delete(0, 3);
                        queryView.setText(selectedPathBuilder.toString());
                    }
                    queryView.setTextColor(getResources().getColor(R.color.color_333333));
                    // Clearing the names means the next browse builds its path only from new
                    // picks.
                    selectedAreaName = selectedSubAreaName = selectedBuildingName = selectedBathRoomName = "";
                }
            });
        }
    }

    /**
     * Rebinds the popup's list, path label and back button to list, reassigning popupListView,
     * backLayout and selectedPathView on each call. The tap handler reads currentLevel at tap
     * time, so position i must index the list shown for that level.
     */
    private void bindPopupList(View popupView, final List<AreaInfo> list) {
        popupListView = popupView.findViewById(R.id.bath_order_pop_list);
        backLayout = popupView.findViewById(R.id.bath_order_back_layout);
        selectedPathView = popupView.findViewById(R.id.bath_order_content_tv);

        queryView.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.mipmap.pull_up), null);
        popupListView.setAdapter(areaAdapter);
        areaAdapter.setData(list);
        areaAdapter.notifyDataSetChanged();
        popupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The path is rebuilt on every tap: cleared, prefixed, then filled from whichever
                // names are set. The name for this tap is stored at once even though its load is
                // asynchronous, so the label updates immediately, e.g. area North then sub-area 3
                // gives 已选：North-3.
                selectedPathBuilder.delete(0, selectedPathBuilder.length());
                selectedPathBuilder.append("已选：");
                // Cleared here so an earlier room id does not outlive a new pick; only the room
                // case sets it again, inside loadWaterMeters.
                selectedBathroomId = "";
                switch (currentLevel) {
                    case 1:
                        if (areaList != null && !areaList.isEmpty()) {
                            loadAreas(areaList.get(i).AreaID);
                            selectedAreaName = areaList.get(i).AreaName;
                        }
                        break;
                    case 2:
                        if (subAreaList != null && !subAreaList.isEmpty()) {
                            loadAreas(subAreaList.get(i).AreaID);
                            selectedSubAreaName = subAreaList.get(i).AreaName;
                        }
                        break;
                    case 3:
                        if (buildingList != null && !buildingList.isEmpty()) {
                            loadBathRooms(buildingList.get(i).AreaID);
                            selectedBuildingName = buildingList.get(i).AreaName;
                        }
                        break;
                    case 4:
                        if (bathRoomList != null && !bathRoomList.isEmpty()) {
                            loadWaterMeters(bathRoomList.get(i).AreaID);
                            selectedBathRoomName = bathRoomList.get(i).AreaName;
                        }
                        break;
                }
                // Names are joined with dashes in level order; an empty name is skipped together
                // with its dash.
                if (!TextUtils.isEmpty(selectedAreaName)) {
                    selectedPathBuilder.append(selectedAreaName);
                }
                if (!TextUtils.isEmpty(selectedSubAreaName)) {
                    selectedPathBuilder.append("-").append(selectedSubAreaName);
                }
                if (!TextUtils.isEmpty(selectedBuildingName)) {
                    selectedPathBuilder.append("-").append(selectedBuildingName);
                }
                if (!TextUtils.isEmpty(selectedBathRoomName)) {
                    selectedPathBuilder.append("-").append(selectedBathRoomName);
                }
                selectedPathView.setText(selectedPathBuilder.toString());
            }
        });
        // Steps up one level, showing the cached parent list again without a request and clearing
        // the name of the level being left; level 1 has no case, so back does nothing there.
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (currentLevel) {
                    case 4:
                        showPopup(buildingList);
                        // currentLevel changes after showPopup, which does not read it, so the
                        // next tap indexes the parent list.
                        currentLevel = 3;
                        selectedBathRoomName = "";
                        break;
                    case 3:
                        showPopup(subAreaList);
                        currentLevel = 2;
                        selectedBuildingName = "";
                        break;
                    case 2:
                        showPopup(areaList);
                        currentLevel = 1;
                        selectedSubAreaName = "";
                        break;
                }
            }
        });
    }
}

/*
 * Lets an admin pick a project, drill through area levels down to one bathroom, and send a command
 * that starts or ends a device-number setting mode for it. On create it reads the saved admin
 * login and loads the hardware numbers of the user's project, which are laid out as wrapping rows
 * of labels. Tapping the project row fetches a project list into a drop-down popup; picking a
 * different project clears the bathroom choice and reloads the numbers. Tapping the bath row loads
 * top-level areas, and each pick calls loadAreas or loadBathRooms for the next level. areaLevel,
 * the per-level lists and the selected names are state shared by the network callbacks and the
 * popup's item and back handlers. Every request goes through OkHttp enqueue, and its Gson-parsed
 * answer is handled on the UI thread.
 */
package com.sollator.zqxy.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.sollator.zqxy.R;
import com.sollator.zqxy.adapter.AreaAdapter;
import com.sollator.zqxy.adapter.ProjectAdapter2;
import com.sollator.zqxy.AppConfig;
import com.sollator.zqxy.common.Common;
import com.sollator.zqxy.databean.AreaInfo;
import com.sollator.zqxy.databean.BathRoomInfo;
import com.sollator.zqxy.databean.DeviceTypeInfo;
import com.sollator.zqxy.databean.ProjectInfo;
import com.sollator.zqxy.response.AreaInfoResponse;
import com.sollator.zqxy.response.BathRoomResponse;
import com.sollator.zqxy.response.GetSmallDevIdResponse;
import com.sollator.zqxy.response.PrjlistResponse;
import com.sollator.zqxy.response.SetMachineOrderResponse;
import com.sollator.zqxy.widget.CommonPopup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

/**
 * @ Description: 设置硬件机号
 */
public class AdminDeviceSettingNumberActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout projectLayout;//选择项目按钮
    private TextView projectTextView;//选择项目按钮——选择内容
    private LinearLayout bathLayout;//显示设备位置按钮
    private TextView bathTextView;//显示设备位置按钮——位置内容
    private Button setButton;//设置按钮
    private Button exitSetButton;//退出设置按钮
    private int projectId;//项目id
    private String projectName;//项目名称
    /**
     * Built by each bath list tap as the prefix "已选：" followed by the chosen names joined with
     * "-". When the popup closes, the three prefix characters are cut off, leaving only the path.
     */
    private StringBuffer selectedText;//已选文字
    /**
     * Null or empty means no bathroom is chosen, and the set and exit buttons check for that. It
     * is set only by a level-4 tap, and cleared on every list tap and on a project change.
     */
    private String selectedBathRoomId;//已选淋浴房id
    private LinearLayout subdeviceLayout;
    /**
     * Copied into the "mode" query parameter of setMachineOrder.
     */
    private int orderMode;//操作方式(0 退出设置，1 进入设置)


    private ProjectAdapter2 projectAdapter;
    private AreaAdapter areaAdapter;


    private ArrayList<ProjectInfo> projectList;
    private View projectPopupView;
    private View bathPopupView;
    private CommonPopup projectPopup;
    private CommonPopup bathPopup;
    private ListView projectPopupList;
    private ListView bathPopupList;
    private TextView bathPopupContent;
    private LinearLayout bathPopupBackLayout;
    /**
     * Comes from the AreaMark of the first item in an areainfo answer, or is 4 once bathrooms
     * load. Item and back clicks use it to choose which list an index refers to, so it must match
     * the list on screen.
     */
    private int areaLevel;//当前层级(1-3 区域层级, 4 淋浴房)

    /**
     * Each level's list is replaced when its answer arrives. The back button shows these stored
     * lists again without a new request.
     */
    private List<AreaInfo> buildingAreas;//栋
    private List<AreaInfo> zoneAreas;//小区
    private List<AreaInfo> floorAreas;//楼层
    private List<AreaInfo> bathRoomAreas;//淋浴房

    /**
     * Joined into selectedText. All four are reset to "" when the bath popup closes.
     */
    private String selectedBuildingName;//已选栋区域名称
    private String selectedZoneName;//已选小区区域名称
    private String selectedFloorName;//已选楼层区域名称
    private String selectedBathRoomName;//已选淋浴房名称

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_setting_number);
        // initData starts a request whose answer writes to subdeviceLayout. That answer is posted
        // to the UI thread, so it runs after onCreate returns, by which time initViews has looked
        // up the view.
        initData();

        initViews();
    }

    private void initData() {
        // prefs and userInfo are inherited fields. The project id and name start from the
        // logged-in user's project, so the screen works before any project is picked.
        prefs = getSharedPreferences("adminInfo", Context.MODE_PRIVATE);
        userInfo = Common.getUserInfo(prefs);
        projectId = userInfo.PrjID;
        projectName = userInfo.PrjName;
        selectedText = new StringBuffer();
        // Both adapters are created once here and reused every time a popup is bound.
        areaAdapter = new AreaAdapter(this);
        projectAdapter = new ProjectAdapter2(this, new ArrayList<ProjectInfo>());
        loadSmallDevIds(userInfo.PrjID);
    }

    private void initViews() {
        initTitleBar("设置机号");
        projectLayout = (LinearLayout) findViewById(R.id.setting_number_project_layout);
        bathLayout = (LinearLayout) findViewById(R.id.setting_number_bath_layout);
        projectTextView = (TextView) findViewById(R.id.setting_number_project_tv);
        bathTextView = (TextView) findViewById(R.id.setting_number_bath_tv);
        subdeviceLayout = (LinearLayout) findViewById(R.id.setting_number_subd_layout);
        setButton = (Button) findViewById(R.id.setting_number_set_btn);
        exitSetButton = (Button) findViewById(R.id.setting_number_exit_set_btn);

        setButton.setOnClickListener(this);
        exitSetButton.setOnClickListener(this);
        projectLayout.setOnClickListener(this);
        bathLayout.setOnClickListener(this);

        // Only the project name is filled in at start. The bath text stays empty until a
        // drill-down popup closes.
        projectTextView.setText(projectName);

    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.setting_number_set_btn) {
            // Set needs a chosen bathroom and sends mode 1.
            if (selectedBathRoomId != null && !selectedBathRoomId.equals("")) {
                submitMachineOrder(1);
            } else {
                showToast("请选择澡堂");
            }
        } else if (view.getId() == R.id.setting_number_exit_set_btn) {
            // With a bathroom chosen, exit sends mode 0 and the screen closes only on a success
            // answer. With none chosen, it closes at once.
            if (selectedBathRoomId != null && !selectedBathRoomId.equals("")) {
                submitMachineOrder(0);
            } else {
                finish();
            }
        } else if (view.getId() == R.id.setting_number_project_layout) {
            requestProjects();
        } else if (view.getId() == R.id.setting_number_bath_layout) {
            // Area id 0 asks for the top level. The level number itself comes from the answer, not
            // from this call.
            loadAreas(0);
        }
    }

    private void requestProjects() {
        showWaitDialog();
        HttpUrl.Builder builder = HttpUrl.parse(Common.BASE_URL + "prjlist").newBuilder();

        // OPID carries the account id. loginCode is sent as "phone,code", the same format every
        // request in this class uses.
        builder.addQueryParameter("OPID", userInfo.AccID + "");
        builder.addQueryParameter("loginCode", String.format("%s,%s", userInfo.TelPhone,
                userInfo.loginCode));
        builder.addQueryParameter("phoneSystem", "Android");
        builder.addQueryParameter("version", AppConfig.version);
        builder.addQueryParameter("secretToken", AppConfig.secretToken);

        Request request = new Request.Builder().url(builder.build()).get().build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure only hides the wait dialog; no message is shown.
                hideWaitDialog();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                hideWaitDialog();
                // The body is read on OkHttp's thread because it is blocking I/O. Only the parsed
                // result touches views, inside runOnUiThread.
                final String responseBody = response.body().string();
                runOnUiThread(new Runnable() {//更新ui操作,一般与主界面交互一般将在此编写
                    public void run() {
                        Gson gson = new Gson();
                        PrjlistResponse projectListResponse = gson.fromJson(responseBody, PrjlistResponse.class);
                        // Gson returns null for an empty body, and that case ends here without
                        // feedback.
                        if (projectListResponse == null) {
                            return;
                        }
                        // Code "0" with at least one project opens the popup, and an empty list
                        // shows nothing. Code "7" logs the user out. Any other code is ignored.
                        if (projectListResponse.getError_code().equals("0")) {
                            if (projectListResponse.getData() != null && !projectListResponse.getData()
                                    .isEmpty()) {
                                projectList = projectListResponse.getData();
                                showProjectPopup(projectList);
                            }
                        } else if (projectListResponse.getError_code().equals("7")) {//7	用户未登录
                            Common.logout(AdminDeviceSettingNumberActivity.this, prefs, tipsDialog, "登录失效");
                        }
                    }
                });
            }
        });
    }

    private void loadSmallDevIds(int projectId) {
        showWaitDialog();
        HttpUrl.Builder builder = HttpUrl.parse(Common.BASE_URL + "getSmallDevId").newBuilder();

        // Loads the hardware numbers of the given project. It is called at start and again after a
        // different project is picked.
        builder.addQueryParameter("prjId", projectId + "");
        builder.addQueryParameter("loginCode", String.format("%s,%s", userInfo.TelPhone,
                userInfo.loginCode));
        builder.addQueryParameter("phoneSystem", "Android");
        builder.addQueryParameter("version", AppConfig.version);
        builder.addQueryParameter("secretToken", AppConfig.secretToken);

        Request request = new Request.Builder().url(builder.build()).get().build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                hideWaitDialog();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                hideWaitDialog();
                final String responseBody = response.body().string();
                runOnUiThread(new Runnable() {//更新ui操作,一般与主界面交互一般将在此编写
                    public void run() {
                        Gson gson = new Gson();
                        GetSmallDevIdResponse smallDevIdResponse = gson.fromJson(responseBody, GetSmallDevIdResponse
                                .class);
                        //获取硬件编号成功
                        if (smallDevIdResponse != null) {
                            // The old rows are cleared on every answer. An empty answer leaves
                            // the list empty.
                            subdeviceLayout.removeAllViews();
                            // Rows are added only when the answer carries at least one device
                            // type.
                            if (smallDevIdResponse.getData() != null && !smallDevIdResponse.getData().getPddList()
                                    .isEmpty()) {
                                addDeviceTypeViews(smallDevIdResponse.getData().getPddList());
                            }
                        }
                    }
                });
            }
        });
    }

    private void submitMachineOrder(final int mode) {
        showWaitDialog();
        // The mode is also kept in a field. The callback reads the mode of its own request, so a
        // second submit does not change how the first answer is handled.
        orderMode = mode;
        HttpUrl.Builder builder = HttpUrl.parse(Common.BASE_URL + "setMachineOrder").newBuilder();
        // selectedBathRoomId is non-empty here, because both callers in onClick check it first.
        builder.addQueryParameter("bathroomId", selectedBathRoomId);
        builder.addQueryParameter("prjId", projectId + "");
        builder.addQueryParameter("mode", orderMode + "");
        builder.addQueryParameter("loginCode", String.format("%s,%s", userInfo.TelPhone,
                userInfo.loginCode));
        builder.addQueryParameter("phoneSystem", "Android");
        builder.addQueryParameter("version", AppConfig.version);
        builder.addQueryParameter("secretToken", AppConfig.secretToken);

        Request request = new Request.Builder().url(builder.build()).get().build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                hideWaitDialog();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                hideWaitDialog();
                final String responseBody = response.body().string();
                runOnUiThread(new Runnable() {//更新ui操作,一般与主界面交互一般将在此编写
                    public void run() {
                        Gson gson = new Gson();
                        SetMachineOrderResponse machineOrderResponse = gson.fromJson(responseBody,
                                SetMachineOrderResponse.class);
                        if (machineOrderResponse != null) {
                            if (machineOrderResponse.getError_code().equals("0")) {
                                // On success, mode 0 closes the screen and mode 1 shows the server
                                // message. On an error code, the message is shown for either mode.
                                if (mode != 0) {
                                    if (mode == 1) {
                                        showToast(machineOrderResponse.getMessage());
                                    }
                                } else {
                                    finish();
                                }
                            } else {
                                showToast(machineOrderResponse.getMessage());
                            }
                        }
                    }
                });
            }
        });
    }

    private void loadAreas(int areaId) {
        showWaitDialog();
        HttpUrl.Builder builder = HttpUrl.parse(Common.BASE_URL + "areainfo").newBuilder();

        // AreaID is 0 for the top level or the AreaID of the item tapped one level up. PrjID
        // follows the currently picked project.
        builder.addQueryParameter("AreaID", areaId + "");
        builder.addQueryParameter("PrjID", projectId + "");
        builder.addQueryParameter("loginCode", String.format("%s,%s", userInfo.TelPhone,
                userInfo.loginCode));
        builder.addQueryParameter("phoneSystem", "Android");
        builder.addQueryParameter("version", AppConfig.version);
        builder.addQueryParameter("secretToken", AppConfig.secretToken);

        Request request = new Request.Builder().url(builder.build()).get().build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                hideWaitDialog();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                hideWaitDialog();
                final String responseBody = response.body().string();
                runOnUiThread(new Runnable() {//更新ui操作,一般与主界面交互一般将在此编写
                    public void run() {
                        Gson gson = new Gson();
                        AreaInfoResponse areaInfoResponse = gson.fromJson(responseBody, AreaInfoResponse.class);

                        //请求成功
                        if (areaInfoResponse != null && areaInfoResponse.getArlist() != null && !areaInfoResponse
                                .getArlist().isEmpty()) {
                            // The whole answer is taken to share the first item's AreaMark. A mark
                            // outside 1–3 still changes areaLevel, but no list is stored and no
                            // popup is updated.
                            areaLevel = areaInfoResponse.getArlist().get(0).AreaMark;
                            switch (areaLevel) {
                                case 1:
                                    buildingAreas = areaInfoResponse.getArlist();
                                    showBathPopup(buildingAreas);
                                    break;
                                case 2:
                                    zoneAreas = areaInfoResponse.getArlist();
                                    showBathPopup(zoneAreas);
                                    break;
                                case 3:
                                    floorAreas = areaInfoResponse.getArlist();
                                    showBathPopup(floorAreas);
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            // An empty or unparsable answer only shows the no-data toast. A popup
                            // already open keeps its current list and level.
                            showToast(getString(R.string.no_data));
                        }
                    }
                });
            }
        });
    }

    private void loadBathRooms(int floorId) {
        showWaitDialog();
        HttpUrl.Builder builder = HttpUrl.parse(Common.BASE_URL + "findBathRooms").newBuilder();

        // floorId is the AreaID of the floor tapped at level 3.
        builder.addQueryParameter("floorId", floorId + "");
        builder.addQueryParameter("prjId", projectId + "");
        builder.addQueryParameter("loginCode", String.format("%s,%s", userInfo.TelPhone,
                userInfo.loginCode));
        builder.addQueryParameter("phoneSystem", "Android");
        builder.addQueryParameter("version", AppConfig.version);
        builder.addQueryParameter("secretToken", AppConfig.secretToken);

        Request request = new Request.Builder().url(builder.build()).get().build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                hideWaitDialog();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                hideWaitDialog();
                final String responseBody = response.body().string();
                runOnUiThread(new Runnable() {//更新ui操作,一般与主界面交互一般将在此编写
                    public void run() {
                        Gson gson = new Gson();
                        BathRoomResponse bathRoomResponse = gson.fromJson(responseBody, BathRoomResponse.class);
                        if (bathRoomResponse != null && bathRoomResponse.getData() != null && !bathRoomResponse
                                .getData().getList().isEmpty()) {
                            // Bathrooms are wrapped as AreaInfo with mark 4, so the same adapter
                            // and popup can show them. The bathroom id becomes the AreaID that a
                            // level-4 tap turns back into selectedBathRoomId.
                            areaLevel = 4;
                            List<BathRoomInfo> areas = bathRoomResponse.getData().getList();
                            bathRoomAreas = new ArrayList<>();
                            for (BathRoomInfo area : areas) {
                                bathRoomAreas.add(new AreaInfo(4, area.getBathroomId(), area.getBathroomName()));
                            }
                            showBathPopup(bathRoomAreas);
                        } else {
                            showToast(getString(R.string.no_data));
                        }
                    }
                });
            }
        });
    }

    private void showProjectPopup(ArrayList<ProjectInfo> dataLists) {
        // While the popup is showing, only its list is rebound with new data. Otherwise a
        // full-size popup is inflated and shown below the project row.
        if (projectPopup != null && projectPopup.getPopupWindow().isShowing()) {
            setupProjectPopup(projectPopupView, dataLists);
        } else {
            projectPopupView = LayoutInflater.from(this).inflate(R.layout.pop_select_project_style, null);
            setupProjectPopup(projectPopupView, dataLists);
            projectPopup = new CommonPopup.PopupBuilder(this)
                    .setView(projectPopupView)
                    .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
                    .size(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
                    .create()
                    .showAsDropDown(projectLayout);
            // Setup turns the row's arrow to pull_up, and closing the popup turns it back to
            // pull_down.
            projectPopup.getPopupWindow().setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    projectTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R
                            .mipmap.pull_down), null);
                }
            });

        }
    }

    private void showBathPopup(List<AreaInfo> dataLists) {
        // Reusing the open popup keeps the whole drill-down in one window: each level's answer
        // only rebinds the list.
        if (bathPopup != null && bathPopup.getPopupWindow().isShowing()) {
            setupBathPopup(bathPopupView, dataLists);
        } else {
            bathPopupView = LayoutInflater.from(this).inflate(R.layout.pop_bath_order_style, null);
            setupBathPopup(bathPopupView, dataLists);
            bathPopup = new CommonPopup.PopupBuilder(this)
                    .setView(bathPopupView)
                    .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
                    .size(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
                    .create()
                    .showAsDropDown(bathLayout);
            bathPopup.getPopupWindow().setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    bathTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R
                            .mipmap.pull_down), null);
                    // Strips the "已选：" prefix and shows the path. For example, "已选：B1-Z2" becomes
                    // "B1-Z2". If the drill-down stopped before a bathroom, the partial path is
                    // still shown while selectedBathRoomId stays empty. A buffer holding only the
                    // prefix, length 3, leaves the text unchanged.
                    if (selectedText.length() > 3 && selectedText.toString().contains("已选：")) {
                        bathTextView.setText(selectedText.delete(0, 3).toString());
                    }
                    // The names are reset so the next drill-down starts fresh. selectedText is not
                    // cleared here, but the next item tap rebuilds it.
                    selectedBuildingName = "";
                    selectedZoneName = "";
                    selectedFloorName = "";
                    selectedBathRoomName = "";
                }
            });
        }
    }

    private void setupBathPopup(View contentView, List<AreaInfo> areaInfos) {
        // Views are looked up again on each call because contentView may be a newly inflated
        // popup.
        bathPopupList = (ListView) contentView.findViewById(R.id.bath_order_pop_list);
        bathPopupBackLayout = (LinearLayout) contentView.findViewById(R.id.bath_order_back_layout);
        bathPopupContent = (TextView) contentView.findViewById(R.id.bath_order_content_tv);
        bathTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.mipmap.pull_up),
                null);
        // The shared areaAdapter is attached and given the new level's list. Each call replaces
        // the listeners below as well.
        bathPopupList.setAdapter(areaAdapter);
        areaAdapter.setData(areaInfos);
        areaAdapter.notifyDataSetChanged();
        bathPopupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Each tap rebuilds the text from scratch and clears the bathroom id, so only a
                // level-4 tap leaves an id set.
                selectedText.delete(0, selectedText.length());
                selectedText.append("已选：");
                selectedBathRoomId = "";
                // Index i refers to the list of the current level. Requests for the next level are
                // asynchronous and areaLevel changes only when the answer arrives, so a second tap
                // before then is read against the same level again.
                switch (areaLevel) {
                    case 1:
                        if (buildingAreas != null && !buildingAreas.isEmpty()) {
                            loadAreas(buildingAreas.get(i).AreaID);
                            // The name is stored while the next level is still loading, so the
                            // text built below already shows it.
                            selectedBuildingName = buildingAreas.get(i).AreaName;

                        }
                        break;
                    case 2:
                        if (zoneAreas != null && !zoneAreas.isEmpty()) {
                            loadAreas(zoneAreas.get(i).AreaID);
                            selectedZoneName = zoneAreas.get(i).AreaName;
                        }
                        break;
                    case 3:
                        if (floorAreas != null && !floorAreas.isEmpty()) {
                            loadBathRooms(floorAreas.get(i).AreaID);
                            selectedFloorName = floorAreas.get(i).AreaName;
                        }
                        break;
                    case 4:
                        if (bathRoomAreas != null && !bathRoomAreas.isEmpty()) {
                            selectedBathRoomId = String.valueOf(bathRoomAreas.get(i).AreaID);
                            selectedBathRoomName = bathRoomAreas.get(i).AreaName;
                        }
                        break;
                    default:
                        break;
                }

                // With building "B", zone "Z", floor "F" and bathroom "R", the text is
                // "已选：B-Z-F-R". An empty building name with zone "Z" gives "已选：-Z".
                if (!TextUtils.isEmpty(selectedBuildingName))
                    selectedText.append(selectedBuildingName);
                if (!TextUtils.isEmpty(selectedZoneName)) {
                    selectedText.append("-");
                    selectedText.append(selectedZoneName);
                }
                if (!TextUtils.isEmpty(selectedFloorName)) {
                    selectedText.append("-");
                    selectedText.append(selectedFloorName);
                }
                if (!TextUtils.isEmpty(selectedBathRoomName)) {
                    selectedText.append("-");
                    selectedText.append(selectedBathRoomName);
                }
                bathPopupContent.setText(selectedText.toString());
                // Only a bathroom pick closes the popup, and closing it runs the dismiss listener
                // that copies the path into bathTextView.
                if (areaLevel == 4) {
                    bathPopup.dismiss();
                }
            }
        });

        bathPopupBackLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back shows the stored list of the level above and clears the name of the level
                // being left. Level 1 has nothing above it. The popup's selection text is not
                // rebuilt until the next item tap.
                switch (areaLevel) {
                    case 1:
                        break;
                    case 2:
                        showBathPopup(buildingAreas);
                        areaLevel = 1;
                        selectedZoneName = "";
                        break;
                    case 3:
                        showBathPopup(zoneAreas);
                        areaLevel = 2;
                        selectedFloorName = "";
                        break;
                    case 4:
                        showBathPopup(floorAreas);
                        areaLevel = 3;
                        selectedBathRoomName = "";
                        break;
                    default:
                        break;
                }
            }
        });
    }

    private void setupProjectPopup(View contentView, ArrayList<ProjectInfo> projectInfos) {
        projectPopupList = (ListView) contentView.findViewById(R.id.select_project_pop_list);
        // The arrow points up while the popup is open. The dismiss listener set in
        // showProjectPopup turns it back.
        projectTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.mipmap
                .pull_up), null);
        projectPopupList.setAdapter(projectAdapter);
        projectAdapter.updateProjects(projectInfos);
        projectAdapter.notifyDataSetChanged();

        projectPopupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                projectPopup.dismiss();
                // Projects are compared by name, so picking the current project does nothing. A
                // different project clears the bathroom text and id, because the old bathroom
                // belongs to the old project, then reloads the hardware numbers.
                if (!projectName.equals(projectList.get(i).PrjName)) {
                    projectId = projectList.get(i).PrjID;
                    projectName = projectList.get(i).PrjName;
                    projectTextView.setText(projectName);
                    bathTextView.setText("");
                    selectedBathRoomId = "";
                    loadSmallDevIds(projectId);
                }
            }
        });
    }

    private void addDeviceTypeViews(List<DeviceTypeInfo> deviceTypes) {
        // Lays the labels out left to right in horizontal rows. width is the space left in the
        // current row, and widthj is a full row, the screen width less 30dp.
        LinearLayout layout = new LinearLayout(this);
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams
                .MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linearLayoutParams.setMargins(0, (int) dpToPx(10), 0, 0);
        layout.setLayoutParams(linearLayoutParams);

        float minDistance = dpToPx(8); //相邻控件间距

        float width = getScreenWidth() - dpToPx(30);
        float widthj = width;

        LinearLayout.LayoutParams btnParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        btnParam.setMargins((int) dpToPx(8), 0, 0, 0);

        boolean isNewLine = false; // 是否换行
        for (int i = 0; i < deviceTypes.size(); i++) {
            if (isNewLine) {
                isNewLine = false;
                subdeviceLayout.addView(layout); // 换行了，添加前一个线性布局
                layout = new LinearLayout(this);// 换行了,重新new一个线性布局
                layout.setLayoutParams(linearLayoutParams);
            }

            TextView deviceView = (TextView) getLayoutInflater().inflate(R.layout.activity_admin_setting_number_item,
                    null);
            deviceView.setText(String.format("%s编号：%s", deviceTypes.get(i).getDevTypeName(), deviceTypes.get(i)
                    .getDevTypeID()));
            // measure(0, 0) measures with UNSPECIFIED specs, giving the label's natural
            // single-line width.
            deviceView.measure(0, 0);

            // A label wider than a whole row attaches the current row and goes alone on a new row.
            // isNewLine then makes the next pass attach that row and start another.
            if (widthj < deviceView.getMeasuredWidth()) {
                subdeviceLayout.addView(layout); // 换行了，添加前一个线性布局
                layout = new LinearLayout(this);// 换行了,重新new一个线性布局
                layout.setLayoutParams(linearLayoutParams);
                layout.addView(deviceView);
                isNewLine = true;
                width = widthj;
                continue;
            } else if (width < deviceView.getMeasuredWidth()) {
                isNewLine = true;
                i--;
                width = widthj;
                continue;
            }
            // The 8dp gap is charged for every label, including the first in a row, which gets no
            // margin.
            width = width - (deviceView.getMeasuredWidth() + minDistance);

            if (layout.getChildCount() == 0) {
                layout.addView(deviceView);// 行内首个控件不设左边距
            } else {
                deviceView.setLayoutParams(btnParam);
                layout.addView(deviceView);
            }
        }
        // The row held in layout when the loop ends has not been attached inside the loop, so it
        // is added here.
        subdeviceLayout.removeView(layout);
        subdeviceLayout.addView(layout);// 添加最后一个线性布局
    }

    //dp转换成px
    private float dpToPx(int dp) {
        // Scales by display density. At density 3, 10dp becomes 30px.
        return TypedValue.applyDimension(TypedValue
                        .COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }

    //获取屏幕宽度
    private float getScreenWidth() {
        // Pixel width of the display as the current resources report it, so it follows the current
        // orientation.
        return getResources().getDisplayMetrics().widthPixels;
    }
}

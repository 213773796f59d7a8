/*
 * Registers one device: a scanned QR code or a device passed in as device_data supplies a code,
 * the server's record for that code prefills the form, and the user picks the project, category,
 * area, building, floor and room from a bottom list that server queries fill. startRegister then
 * picks one of three routes: a direct server call for SN codes, a card-reader call for C codes, or
 * a Bluetooth exchange whose device replies come back through the Onback and settingDeciveType
 * methods. In the Bluetooth route the device is queried, registered or replaced on the server,
 * then sent qingchushebei, xiafaxiangmu and, for some replies, settingDecive, and each step starts
 * from the previous step's callback. Each chosen level lives in a TextView's text and Integer tag.
 * Fields such as scanType, deviceTypeIndex, lastQueryResult and replaceFlag carry the flow state
 * between the asynchronous steps.
 */
package com.sollator.zqxy.ui.admin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.jooronjar.BluetoothService;
import com.example.jooronjar.utils.AnalyAdminTools;
import com.example.jooronjar.utils.CMDUtils;
import com.example.jooronjar.utils.OnWaterAdminListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sollator.zqxy.AppConfig;
import com.sollator.zqxy.R;
import com.sollator.zqxy.adapter.AreaAdapter;
import com.sollator.zqxy.adapter.DevTypeAdapter;
import com.sollator.zqxy.adapter.ProjectAdapter2;
import com.sollator.zqxy.adapter.TypeNameAdapter;
import com.sollator.zqxy.common.Common;
import com.sollator.zqxy.databean.AreaInfo;
import com.sollator.zqxy.databean.DeciveInfo2;
import com.sollator.zqxy.databean.DeciveType;
import com.sollator.zqxy.databean.DeciveTypeResult;
import com.sollator.zqxy.databean.DeciveTypeResult2;
import com.sollator.zqxy.databean.DeviceInfo;
import com.sollator.zqxy.databean.PrjIDItem;
import com.sollator.zqxy.databean.PrjIDItemEntity;
import com.sollator.zqxy.databean.ProjectInfo;
import com.sollator.zqxy.databean.UserInfo;
import com.sollator.zqxy.databean.WashingOrderBean;
import com.sollator.zqxy.response.BaseEntity;
import com.sollator.zqxy.response.GetDevBySncodeResponse;
import com.sollator.zqxy.response.PublicAreaData;
import com.sollator.zqxy.response.PublicArrayData;
import com.sollator.zqxy.response.RegisterSnDeviceResponse;
import com.sollator.zqxy.response.ReplaceSnDeviceResponse;
import com.sollator.zqxy.ui.BaseActivity;
import com.sollator.zqxy.utils.DialogFactory;
import com.sollator.zqxy.utils.QrParser;
import com.sollator.zqxy.utils.StatusBarUtil2;
import com.sollator.zqxy.widget.DialogAnimation;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Implements OnWaterAdminListener and registers itself with AnalyAdminTools in onCreate, so device
 * bytes that messageHandler passes to analyWaterDatas come back to this activity. prefs,
 * tipsDialog, httpClient, context and the loading dialog come from BaseActivity.
 */
public class DeviceScanRegisterActivity extends BaseActivity implements View.OnClickListener, OnWaterAdminListener {
   private LinearLayout contentLayout;
   private LinearLayout spinnerLayout;
   private TextView spinnerTitleText;
   private ListView spinnerListView;
   /**
    * The logged-in user read from the adminInfo preferences. Its TelPhone and loginCode form the
    * "phone,code" loginCode parameter, and its AccID is sent as OPID or OpID. loadProjects rereads
    * the preferences instead of using this field.
    */
   private UserInfo userInfo7;
   private TextView myMacText;
   private TextView myTypeText;
   /**
    * The selection TextViews also hold state. The text is what the user sees and the tag holds the
    * chosen ID as an Integer. After a higher level changes, the text is empty and the tag is 0.
    * onClick, startRegister and the request methods cast these tags to Integer, so a tag of any
    * other type would throw there.
    */
   private TextView projectNameText;
   private TextView deviceCategoryText;
   private TextView selectAreaText;
   private TextView selectBuildingText;
   private TextView selectFloorText;
   private TextView selectRoomText;
   private LinearLayout projectNameLayout;
   private LinearLayout deviceCategoryLayout;
   private LinearLayout selectAreaLayout;
   private LinearLayout selectBuildingLayout;
   private LinearLayout selectFloorLayout;
   private LinearLayout selectRoomLayout;
   private View emptyView;
   private Button registerButton;
   private ProjectAdapter2 projectAdapter;
   private DevTypeAdapter typeAdapter;
   private TypeNameAdapter deviceAdapter;
   private AreaAdapter areaAdapter;
   /**
    * The top-level device type ID, set from a DevTypeAdapter pick or from Dsbtypeid in
    * fillDeviceInfo. startRegister uses it to choose the route, and chaxueshebeiOnback maps 4 to 9
    * onto deviceTypeIndex 0 to 5.
    */
   private int deviceTypeId;
   /**
    * Copied from the project tag in startRegister and sent by the register, replace and room-check
    * requests. registerSnDevice compares it with the server record's PrjID to decide whether to
    * reuse that record's DevID.
    */
   private int projectId;
   /**
    * The subtype ID as a string, sent as DevTypeID or DevType. It starts empty rather than null,
    * so the equals check in startRegister works before anything is picked. It is set from a
    * TypeNameAdapter pick or from DevTypeID in fillDeviceInfo.
    */
   private String devTypeId = "";
   /**
    * The "dev" value of the QR or device_data, shown in myMacText. The SN and card-reader routes
    * send it unchanged. The Bluetooth route sends it as DeviceMac and, with its colons removed, as
    * DeviceSn.
    */
   private String deviceCode;
   /**
    * Built in startRegister from the category, building, floor and room texts. It is sent as
    * DevName and DevDescript, or as AreaName for card readers.
    */
   private String deviceName;
   /**
    * The server device ID from the last successful register or replace. sendProjectSetting refuses
    * to send xiafaxiangmu while it is still 0.
    */
   private int deviceId;
   private int savedDevTypeId;
   private BluetoothAdapter bluetoothAdapter;
   private BluetoothService bluetoothService = null;
   /**
    * qingchushebeiOnback acts only while this is 1. onClick sets it to 1 for each register
    * attempt.
    */
   private int phase = 1;
   /**
    * The parsed QR parameters. "type" selects scanType and "dev" gives the code. The query
    * callbacks read "dev" again when they build a placeholder DeviceInfo.
    */
   private QrParser.ParsedQr urlEntity;
   /**
    * Set in initViews from the QR type: 0 for MAC (also the default), 1 for SN, 2 for MAC+SN, 5
    * for M and 11 for C. It is sent as devTypeStatus. The value 1 skips Bluetooth, and 11 uses the
    * card-reader lookup and registration.
    */
   private int scanType;
   /**
    * The posType of the last successful chaxueshebeiOnback. xiafaxiangmuOnback reads it to decide
    * whether registration ends (23), still needs settingDecive (28 or 48), or failed (0).
    */
   private int lastQueryResult;
   private int retryCount;
   /**
    * The server record for the scanned code, or a placeholder named new_device whose devMac is the
    * QR code. connectDevice gives up with a toast while it is null. registerSnDevice and
    * replaceSnDevice read its DevID, PrjID and devMac.
    */
   private DeviceInfo deviceInfo;
   /**
    * The PrjIDs of the user's projects as strings, rebuilt on each successful loadProjects.
    * replaceSnDevice checks the device's current project against this list and makes no check
    * while it is null.
    */
   private List<String> projectIds;
   /**
    * Receives BluetoothService messages through setHandlerContext. For what 1, arg1 3 resets
    * retryCount and sends the chaxueshebei query, and arg1 5 ends the attempt with the
    * send-failure toast. For what 2, the byte payload goes to AnalyAdminTools.analyWaterDatas,
    * whose results come back through this activity's callbacks.
    */
   private final Handler messageHandler = new Handler() {
      public void handleMessage(Message msg) {
         switch (msg.what) {
            case 1:
               switch (msg.arg1) {
                  case 3:
                     retryCount = 0;
                     // The same state that connectDevice tests with getState() == 3. The query
                     // therefore runs either right away, when the service is already there, or as
                     // soon as the service reports it after connect.
                     CMDUtils.chaxueshebei(DeviceScanRegisterActivity.this.bluetoothService, true);
                     break;
                  case 5:
                     DeviceScanRegisterActivity.this.dismissLoadingDialog();
                     Common. showToast(DeviceScanRegisterActivity.this,R.string.xiafa_fail, Gravity.CENTER);
                     break;
                  default:
                     break;
               }
               break;
            case 2:
               byte[] buf = (byte[])msg.obj;
               // A null payload is dropped without being parsed.
               if(buf != null) {
                  AnalyAdminTools.analyWaterDatas(buf);
               }
               break;
            default:
               break;
         }

      }
   };
   /**
    * Registered in onCreate for bond-state broadcasts. When a bond completes, the service connects
    * to the device from the broadcast, and messageHandler then starts the query. When a bond is
    * removed, the loading dialog closes with the failure toast. BOND_BONDING is only logged. The
    * receiver acts on whichever device the broadcast carries.
    */
   private BroadcastReceiver bondReceiver = new BroadcastReceiver() {
      public void onReceive(Context context, Intent intent) {
         if(intent.getAction().equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            switch(device.getBondState()) {
               case BluetoothDevice.BOND_NONE:
                  Log.e("water", "取消配对");
                  DeviceScanRegisterActivity.this.dismissLoadingDialog();
                  Common. showToast(DeviceScanRegisterActivity.this,R.string.xiafa_fail, Gravity.CENTER);
                  return;
               case BluetoothDevice.BOND_BONDING:
                  Log.e("water", "正在配对......");
                  return;
               case BluetoothDevice.BOND_BONDED:
                  Log.e("water", "完成配对");
                  DeviceScanRegisterActivity.this.bluetoothService.connect(device);
                  return;
            }
         }

      }
   };
   /**
    * The index passed to settingDecive, derived in chaxueshebeiOnback from deviceTypeId (4 gives
    * 0, up to 9 giving 5). When deviceTypeId is outside 4 to 9, it keeps its earlier value, which
    * is -1 on the first attempt. xiafaxiangmuOnback skips settingDecive while it is -1.
    */
   private int deviceTypeIndex = -1;
   /**
    * Top-level types from typeQryinfo. The DevTypeAdapter position indexes this list in
    * onSpinnerItemClick and loadDeviceTypes, so it must be the list that adapter shows.
    */
   private List<DeciveType> deviceTypes;
   /**
    * Subtypes from stypeQryinfo for the last top-level type picked.
    */
   private List<DeciveInfo2> deviceInfos;
   // 101 while an already registered room gets its device replaced
   private int replaceFlag = -1;

   /**
    * prefs and userInfo7 must be loaded before initViews, because initViews may start
    * queryDeviceBySn or queryCardReader, which read userInfo7 when they build the request. The
    * Bluetooth service gets this screen's handler before any connection can start.
    */
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.activity_admin_deviceregister);
      StatusBarUtil2.setStatusBarColor(this, this.getResources().getColor(R.color.base_color), 0);
      AnalyAdminTools.setWaterAdminListener(this);
      this.prefs = this.getSharedPreferences("adminInfo", Context.MODE_PRIVATE);
      this.userInfo7 = Common.getUserInfo(this.prefs);
      this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
      this.bluetoothService = BluetoothService.sharedManager();
      this.bluetoothService.setHandlerContext(this.messageHandler);
      this.initViews();
      IntentFilter filter = new IntentFilter();
      filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
      this.registerReceiver(this.bondReceiver, filter);
   }

   /**
    * All teardown steps share one try, so an exception from any of them is only printed and
    * super.onDestroy still runs. The service is stopped only when it is in state 3. tipsDialog is
    * cleared after the superclass teardown.
    */
   protected void onDestroy() {
      try {
         this.unregisterReceiver(this.bondReceiver);
         this.messageHandler.removeMessages(6);
         if(this.bluetoothService != null && this.bluetoothService.getState() == 3) {
            this.bluetoothService.stop();
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      super.onDestroy();
      this.tipsDialog = null;
   }

   /**
    * Binds the views, reads the launch extras, starts the lookup for the scanned code, and then
    * wires the click listeners. The lookup is asynchronous, so its result always arrives after the
    * listeners are set.
    */
   private void initViews() {
      this.initTitleBar("设备登记");
      this.contentLayout = (LinearLayout)this.findViewById(R.id.content_layout);
      this.spinnerLayout = (LinearLayout)this.findViewById(R.id.spiner_layout);
      this.spinnerTitleText = (TextView)this.findViewById(R.id.spiner_title_txt);
      this.spinnerListView = (ListView)this.findViewById(R.id.spiner_listview);
      this.contentLayout = (LinearLayout)this.findViewById(R.id.content_layout);
      this.myMacText = (TextView)this.findViewById(R.id.my_mac_txt);
      this.myTypeText = (TextView)this.findViewById(R.id.my_type_txt);
      this.projectNameText = (TextView)this.findViewById(R.id.project_name_txt);
      this.deviceCategoryText = (TextView)this.findViewById(R.id.device_category_txt);
      this.selectAreaText = (TextView)this.findViewById(R.id.select_area_txt);
      this.selectBuildingText = (TextView)this.findViewById(R.id.select_building_txt);
      this.selectFloorText = (TextView)this.findViewById(R.id.select_floor_txt);
      this.selectRoomText = (TextView)this.findViewById(R.id.select_room_txt);
      this.projectNameLayout = (LinearLayout)this.findViewById(R.id.project_name_layout);
      this.deviceCategoryLayout = (LinearLayout)this.findViewById(R.id.device_category_layout);
      this.selectAreaLayout = (LinearLayout)this.findViewById(R.id.select_area_layout);
      this.selectBuildingLayout = (LinearLayout)this.findViewById(R.id.select_building_layout);
      this.selectFloorLayout = (LinearLayout)this.findViewById(R.id.select_floor_layout);
      this.selectRoomLayout = (LinearLayout)this.findViewById(R.id.select_room_layout);
      this.emptyView = this.findViewById(R.id.empty_view);
      this.registerButton = (Button)this.findViewById(R.id.device_register_btn);
      // The form starts shown and the selection list hidden.
      this.contentLayout.setVisibility(View.VISIBLE);
      this.spinnerLayout.setVisibility(View.GONE);
      Bundle bundle = this.getIntent().getExtras();
      if(bundle != null) {
         this.urlEntity = (QrParser.ParsedQr)bundle.get("urlEntity");
         // A device found by a Bluetooth scan or search comes as "device_data" and registers by
         // its MAC.
         DeviceInfo found = (DeviceInfo)bundle.get("device_data");
         // When both extras are present, the QR one is kept and device_data is ignored.
         // device_data is turned into a MAC-type entry, so it follows the same path as a scanned
         // MAC.
         if(this.urlEntity == null && found != null) {
            this.urlEntity = new QrParser.ParsedQr();
            this.urlEntity.params.put("type", "MAC");
            this.urlEntity.params.put("dev", found.devMac);
         }
      }

      // MAC, SN, MAC+SN and M all look up the code with getDevBySncode, and C uses the card-reader
      // lookup. Any other or missing type still shows the code but starts no lookup, so scanType
      // stays 0 and deviceInfo stays null until something sets them.
      if(this.urlEntity != null) {
         String type = this.urlEntity.params.get("type");
         this.deviceCode = this.urlEntity.params.get("dev");
         this.myMacText.setText(this.deviceCode);
         if(type != null && type.equals("MAC")) {
            this.myTypeText.setText("MAC:");
            this.scanType = 0;
            this.queryDeviceBySn(this.deviceCode);
         } else if(type != null && type.equals("SN")) {
            this.myTypeText.setText("SN:");
            this.scanType = 1;
            this.queryDeviceBySn(this.deviceCode);
         } else if(type != null && type.equals("MAC+SN")) {
            this.myTypeText.setText("MAC+SN:");
            this.scanType = 2;
            this.queryDeviceBySn(this.deviceCode);
         } else if(type != null && type.equals("M")) {
            this.myTypeText.setText("M:");
            this.scanType = 5;
            this.queryDeviceBySn(this.deviceCode);
         }else if(type != null && type.equals("C")) {
              this.myTypeText.setText("C:");
              this.scanType = 11;
              this.queryCardReader(this.deviceCode);
          }
      }

      // One list view serves every picker, so a single item listener dispatches on the adapter
      // currently attached.
      this.spinnerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            DeviceScanRegisterActivity.this.onSpinnerItemClick(parent, view, position, id);
         }
      });
      this.emptyView.setOnClickListener(this);
      this.projectNameLayout.setOnClickListener(this);
      this.deviceCategoryLayout.setOnClickListener(this);
      this.selectAreaLayout.setOnClickListener(this);
      this.selectBuildingLayout.setOnClickListener(this);
      this.selectFloorLayout.setOnClickListener(this);
      this.selectRoomLayout.setOnClickListener(this);
      this.registerButton.setOnClickListener(this);
   }

   /**
    * The adapter type tells which level was picked. Choosing a different name resets every lower
    * level to tag 0 and empty text, so those levels must be picked again. Choosing the same name
    * keeps them. For example, changing the building clears the floor and room but keeps the area
    * and project. The category is cleared only when the project changes.
    */
   private void onSpinnerItemClick(AdapterView<?> parent, View view, int position, long id) {
      boolean isProjectAdapter = parent.getAdapter() instanceof ProjectAdapter2;
      // Tags are reset to Integer 0 rather than null, so the later (Integer) casts still succeed
      // and the 0 checks catch the reset.
      Integer clear = 0;
      if(isProjectAdapter) {
         ProjectInfo project = (ProjectInfo)((ProjectAdapter2)parent.getAdapter()).getItem(position);
         if(!this.projectNameText.getText().toString().equals(project.PrjName)) {
            this.projectNameText.setTag(project.PrjID);
            this.projectNameText.setText(project.PrjName);
            this.deviceCategoryText.setTag(clear);
            this.deviceCategoryText.setText("");
            this.selectAreaText.setTag(clear);
            this.selectAreaText.setText("");
            this.selectBuildingText.setTag(clear);
            this.selectBuildingText.setText("");
            this.selectFloorText.setTag(clear);
            this.selectFloorText.setText("");
            this.selectRoomText.setTag(clear);
            this.selectRoomText.setText("");
         }

         this.hideSpinner();
      } else if(parent.getAdapter() instanceof AreaAdapter) {
         AreaInfo area = (AreaInfo)((AreaAdapter)parent.getAdapter()).getItem(position);
         // Each level clears only the levels below it. A room pick clears nothing, and a row with
         // another AreaMark value changes nothing but still closes the list.
         if(area.AreaMark == 1) {
            if(!this.selectAreaText.getText().toString().equals(area.AreaName)) {
               this.selectAreaText.setTag(area.AreaID);
               this.selectAreaText.setText(area.AreaName);
               this.selectBuildingText.setTag(clear);
               this.selectBuildingText.setText("");
               this.selectFloorText.setTag(clear);
               this.selectFloorText.setText("");
               this.selectRoomText.setTag(clear);
               this.selectRoomText.setText("");
            }
         } else if(area.AreaMark == 2) {
            if(!this.selectBuildingText.getText().toString().equals(area.AreaName)) {
               this.selectBuildingText.setTag(area.AreaID);
               this.selectBuildingText.setText(area.AreaName);
               this.selectFloorText.setTag(clear);
               this.selectFloorText.setText("");
               this.selectRoomText.setTag(clear);
               this.selectRoomText.setText("");
            }
         } else if(area.AreaMark == 3) {
            if(!this.selectFloorText.getText().toString().equals(area.AreaName)) {
               this.selectFloorText.setTag(area.AreaID);
               this.selectFloorText.setText(area.AreaName);
               this.selectRoomText.setTag(clear);
               this.selectRoomText.setText("");
            }
         } else if(area.AreaMark == 4 && !this.selectRoomText.getText().toString().equals(area.AreaName)) {
            this.selectRoomText.setTag(area.AreaID);
            this.selectRoomText.setText(area.AreaName);
         }

         this.hideSpinner();
      } else if(parent.getAdapter() instanceof DevTypeAdapter) {
         // A top-level pick only opens the subtype list. The category text is written when a
         // subtype is chosen. deviceTypeId is taken from the same position that loadDeviceTypes
         // has just read.
         this.hideSpinner();
         this.loadDeviceTypes(position);
         this.deviceTypeId = this.deviceTypes.get(position).getTypeId();
      } else if(parent.getAdapter() instanceof TypeNameAdapter) {
         // devTypeId becomes the subtype ID in text form, so 37 becomes "37". deviceTypeId keeps
         // the top-level ID chosen just before.
         DeciveInfo2 subtype = (DeciveInfo2)((TypeNameAdapter)parent.getAdapter()).getItem(position);
         String name = subtype.getTypename2();
         this.devTypeId = "" + subtype.getDevtypeid();
         this.deviceCategoryText.setText(name);
         this.hideSpinner();
      }

   }

   /**
    * Each picker row checks the levels above it in order, shows the toast for the first one
    * missing, then disables itself until its list request ends, so a second tap can't start
    * another request. The floor row is never disabled.
    */
   public void onClick(View view) {
      int viewId = view.getId();
      if(viewId == R.id.empty_view) {
         this.hideSpinner();
      } else if(viewId == R.id.project_name_layout) {
         this.projectNameLayout.setEnabled(false);
         this.loadProjects();
      } else if(viewId == R.id.device_category_layout) {
         // The category row only needs a project tag. Unlike the area rows, it does not check for
         // tag 0 or empty text.
         if(this.projectNameText.getTag() == null) {
            Common. showToast(this,R.string.select_project_first, Gravity.CENTER);
            return;
         }

         this.loadDeviceCategories();
         this.deviceCategoryLayout.setEnabled(false);
      } else if(viewId == R.id.select_area_layout) {
         if(this.projectNameText.getTag() == null) {
            Common. showToast(this,R.string.select_project_first, Gravity.CENTER);
            return;
         }

         // Tag 0 appears after a reset, so null and 0 both count as no project.
         if((Integer) this.projectNameText.getTag() == 0) {
            Common. showToast(this,R.string.select_project_first, Gravity.CENTER);
            return;
         }

         if(TextUtils.isEmpty(this.projectNameText.getText().toString())) {
            Common. showToast(this,R.string.select_project_first, Gravity.CENTER);
            return;
         }

         this.selectAreaLayout.setEnabled(false);
         // Parent 0 asks for the project's top level of areas.
         this.loadAreas(0);
      } else if(viewId == R.id.select_building_layout) {
         if(this.projectNameText.getTag() == null) {
            Common. showToast(this,R.string.select_project_first, Gravity.CENTER);
            return;
         }

         if((Integer) this.projectNameText.getTag() == 0) {
            Common. showToast(this,R.string.select_project_first, Gravity.CENTER);
            return;
         }

         if(TextUtils.isEmpty(this.projectNameText.getText().toString())) {
            Common. showToast(this,R.string.select_project_first, Gravity.CENTER);
            return;
         }

         if(TextUtils.isEmpty(this.selectAreaText.getText().toString())) {
            Common. showToast(this,R.string.select_area_first, Gravity.CENTER);
            return;
         }

         this.selectBuildingLayout.setEnabled(false);
         // The chosen area's tag is the parent whose buildings are listed.
         this.loadAreas((Integer) this.selectAreaText.getTag());
      } else if(viewId == R.id.select_floor_layout) {
         if(this.projectNameText.getTag() == null) {
            Common. showToast(this,R.string.select_project_first, Gravity.CENTER);
            return;
         }

         if((Integer) this.projectNameText.getTag() == 0) {
            Common. showToast(this,R.string.select_project_first, Gravity.CENTER);
            return;
         }

         if(TextUtils.isEmpty(this.projectNameText.getText().toString())) {
            Common. showToast(this,R.string.select_project_first, Gravity.CENTER);
            return;
         }

         if(TextUtils.isEmpty(this.selectAreaText.getText().toString())) {
            Common. showToast(this,R.string.select_area_first, Gravity.CENTER);
            return;
         }

         if(TextUtils.isEmpty(this.selectBuildingText.getText().toString())) {
            Common. showToast(this,R.string.select_ld_first, Gravity.CENTER);
            return;
         }

         // The chosen building's tag is the parent whose floors are listed.
         this.loadAreas((Integer) this.selectBuildingText.getTag());
      } else if(viewId == R.id.select_room_layout) {
         if(this.projectNameText.getTag() == null) {
            Common. showToast(this,R.string.select_project_first, Gravity.CENTER);
            return;
         }

         if((Integer) this.projectNameText.getTag() == 0) {
            Common. showToast(this,R.string.select_project_first, Gravity.CENTER);
            return;
         }

         if(TextUtils.isEmpty(this.projectNameText.getText().toString())) {
            Common. showToast(this,R.string.select_project_first, Gravity.CENTER);
            return;
         }

         if(TextUtils.isEmpty(this.selectAreaText.getText().toString())) {
            Common. showToast(this,R.string.select_area_first, Gravity.CENTER);
            return;
         }

         if(TextUtils.isEmpty(this.selectBuildingText.getText().toString())) {
            Common. showToast(this,R.string.select_ld_first, Gravity.CENTER);
            return;
         }

         if(TextUtils.isEmpty(this.selectFloorText.getText().toString())) {
            Common. showToast(this,R.string.select_lc_first, Gravity.CENTER);
            return;
         }

         // The chosen floor's tag is the parent whose rooms are listed.
         int floorId = (Integer) this.selectFloorText.getTag();
         this.selectRoomLayout.setEnabled(false);
         this.loadAreas(floorId);
      } else if(viewId == R.id.device_register_btn) {
         // retryCount and phase are reset for each attempt. phase is set after startRegister
         // returns, but Bluetooth replies arrive later through messageHandler on the same thread,
         // so qingchushebeiOnback always sees 1.
         this.retryCount = 0;
         this.startRegister();
         this.phase = 1;
      }

   }

   /**
    * Checks the form from project down to room and shows the toast for the first gap, then builds
    * deviceName and picks the route. If devTypeId is "1" or deviceTypeId is 4 or 9, the server is
    * first asked whether the room already holds a device. Any other type goes straight to SN
    * registration, card-reader registration or the Bluetooth connection, depending on scanType.
    */
   protected void startRegister() {
      if(this.projectNameText.getTag() == null) {
         Common. showToast(this,R.string.select_project_first, Gravity.CENTER);
      } else {
         this.projectId = (Integer) this.projectNameText.getTag();
         if(this.projectId == 0) {
            Common. showToast(this,R.string.select_project_first, Gravity.CENTER);
         } else if(TextUtils.isEmpty(this.projectNameText.getText().toString())) {
            Common. showToast(this,R.string.select_project_first, Gravity.CENTER);
         } else if(TextUtils.isEmpty(this.deviceCategoryText.getText().toString())) {
            Common. showToast(this,R.string.select_category_first, Gravity.CENTER);
         } else if(TextUtils.isEmpty(this.selectAreaText.getText().toString())) {
            Common. showToast(this,R.string.select_area_first, Gravity.CENTER);
         } else if(TextUtils.isEmpty(this.selectBuildingText.getText().toString())) {
            Common. showToast(this,R.string.select_ld_first, Gravity.CENTER);
         } else if(TextUtils.isEmpty(this.selectFloorText.getText().toString())) {
            Common. showToast(this,R.string.select_lc_first, Gravity.CENTER);
         } else if(TextUtils.isEmpty(this.selectRoomText.getText().toString())) {
            Common. showToast(this,R.string.select_fj_first, Gravity.CENTER);
         } else {
            // For example, category X, building B2, floor 3 and room 301 give "X-B2-3-301". The
            // area name is not part of it.
            this.deviceName = this.deviceCategoryText.getText().toString() + "-" + this.selectBuildingText.getText().toString() + "-" + this.selectFloorText.getText().toString() + "-" + this.selectRoomText.getText().toString();
            // Each attempt starts as a fresh registration. Only the Replace button in
            // showReplaceDialog sets 101.
            this.replaceFlag = -1;
            // A card-reader code (C) is accepted only with top-level type 11.
            if(this.scanType == 11 && this.deviceTypeId != 11) {
                Common. showToast(this,R.string.select_right_device_type_first, Gravity.CENTER);
                return;
            }

            // For example, devTypeId "1" with deviceTypeId 6 goes to checkDeviceInArea. devTypeId
            // "5" with deviceTypeId 6 and scanType 0 goes to connectDevice.
            if(!this.devTypeId.equals("1") && this.deviceTypeId != 4 && this.deviceTypeId != 9) {
               if(this.scanType == 1) {
                  this.showDefaultLoadingDialog(this);
                  this.registerSnDevice("", this.deviceCode);
               }else if(this.scanType == 11){
                    this.showDefaultLoadingDialog(this);
                    this.registerCardReader("",this.deviceCode);
                }else {
                  this.connectDevice();
               }
            } else {
               this.checkDeviceInArea();
            }
         }
      }
   }

   /**
    * Starts the Bluetooth leg. If the service is already in state 3, the query is sent at once.
    * Otherwise it connects by MAC, and the query follows when messageHandler sees arg1 3, or after
    * bonding through bondReceiver. An empty devMac starts no connection.
    */
   private void connectDevice() {
      if(this.deviceInfo == null) {
         this.dismissLoadingDialog();
         this.showToast("查询设备失败");
         return;
      }

      this.showDefaultLoadingDialog(this);
      if(this.bluetoothService.getState() == 3) {
         CMDUtils.chaxueshebei(this.bluetoothService, true);
      }else if(!TextUtils.isEmpty(this.deviceInfo.devMac)) {
            String mac;
            // BluetoothAdapter.getRemoteDevice accepts only upper-case, colon-separated addresses,
            // so a colon MAC is upper-cased first: "aa:bb:cc:dd:ee:ff" becomes
            // "AA:BB:CC:DD:EE:FF". A MAC without colons goes through Common.getMacMode instead.
            if(this.deviceInfo.devMac.contains(":")) {
                mac = this.deviceInfo.devMac.toUpperCase();
            } else {
                mac = Common.getMacMode(this.deviceInfo.devMac);
            }

            BluetoothDevice device = this.bluetoothAdapter.getRemoteDevice(mac);
            this.bluetoothService.connect(device);
        }

   }

   /**
    * Back closes an open picker first and leaves the screen only when no picker is shown.
    */
   public void onBackPressed() {
      if(this.spinnerLayout.getVisibility() != View.GONE) {
         this.hideSpinner();
      } else {
         super.onBackPressed();
      }

   }

   /**
    * Starts the slide-out animation and hides the layout in the same step.
    */
   private void hideSpinner() {
      Animation outAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_out_to_bottom);
      this.spinnerLayout.setAnimation(outAnimation);
      outAnimation.start();
      this.spinnerLayout.setVisibility(View.GONE);
   }

   /**
    * The last step of the Bluetooth route for query replies 28 and 48. On success the screen
    * closes with RESULT_OK one second later, so the success toast has time to show. On failure the
    * screen stays open.
    */
   public void settingDeciveType(boolean success) {
      if(success) {
         this.dismissLoadingDialog();
         Common. showToast(this,R.string.device_regeister_success, Gravity.CENTER);
         this.messageHandler.postDelayed(new Runnable() {
            public void run() {
               DeviceScanRegisterActivity.this.setResult(RESULT_OK);
               DeviceScanRegisterActivity.this.finish();
            }
         }, 1000L);
      } else {
         Common. showToast(this,R.string.device_regeister_fail, Gravity.CENTER);
         this.dismissLoadingDialog();
      }

   }

   /**
    * The reply to the qingchushebei that clearDevice sends after a successful register or replace.
    * On success the project is sent next. PosID and posType are not read here.
    */
   public void qingchushebeiOnback(boolean success, int PosID, int posType) {
      if(this.phase == 1) {
         if(success) {
            this.sendProjectSetting();
         } else {
            this.dismissLoadingDialog();
            Common. showToast(this,R.string.device_regeister_fail, Gravity.CENTER);
         }
      }

   }

   /**
    * The reply to xiafaxiangmu. The next step depends on the device's earlier query reply: 23
    * finishes the registration, 28 and 48 still need settingDecive, and 0 reports a failed query.
    * Any other value ends the callback with no further step.
    */
   public void xiafaxiangmuOnback(boolean success, int PosID, int posType) {
      if(success) {
         switch(this.lastQueryResult) {
            case 0:
               this.showToast("查询设备失败");
               this.dismissLoadingDialog();
               break;
            case 23:
               Common. showToast(this,R.string.device_regeister_success, Gravity.CENTER);
               this.dismissLoadingDialog();
               this.messageHandler.postDelayed(new Runnable() {
                  public void run() {
                     DeviceScanRegisterActivity.this.setResult(RESULT_OK);
                     DeviceScanRegisterActivity.this.finish();
                  }
               }, 1000L);
               break;
            case 28:
            case 48:
               if(!TextUtils.isEmpty(this.devTypeId) && this.deviceTypeIndex != -1) {
                  try {
                     // deviceTypeIndex and the subtype ID go to the device. For example,
                     // deviceTypeId 6 gives index 2, and devTypeId "37" is sent as 37. devTypeId
                     // must hold digits here, because parseInt rejects other text.
                     CMDUtils.settingDecive(this.bluetoothService, 1, this.deviceTypeIndex, Integer.parseInt(this.devTypeId), true);
                  } catch (IOException e) {
                     e.printStackTrace();
                     this.dismissLoadingDialog();
                     Common. showToast(this,R.string.device_regeister_fail, Gravity.CENTER);
                  }
               } else {
                  this.showToast("请设置设备的类型");
               }
         }
      } else {
         this.dismissLoadingDialog();
         Common. showToast(this,R.string.device_regeister_fail, Gravity.CENTER);
      }

   }

   /**
    * The reply to the device query. posType is stored as lastQueryResult and decides the checks,
    * and deviceTypeId is mapped to deviceTypeIndex for a later settingDecive. If the checks pass,
    * the code goes to the server: replaceSnDevice when replaceFlag is 101, otherwise
    * registerSnDevice. The parameters are ordered (posType, PosID), unlike the other two Onback
    * methods. A posType other than 23, 28 or 48 ends here.
    */
   public void chaxueshebeiOnback(boolean success, int posType, int PosID) {
      Log.d("DeviceRegisterActivity", "size:" + posType);
      if(success) {
         this.lastQueryResult = posType;
         String name = "";
         // Only deviceTypeId 4 to 9 set the index and name. Any other ID leaves both unchanged.
         switch(this.deviceTypeId) {
            case 4:
               name = "";
               this.deviceTypeIndex = 0;
               break;
            case 5:
               name = "";
               this.deviceTypeIndex = 1;
               break;
            case 6:
               name = "洗衣机";
               this.deviceTypeIndex = 2;
               break;
            case 7:
               name = "吹风机";
               this.deviceTypeIndex = 3;
               break;
            case 8:
               name = "充电器";
               this.deviceTypeIndex = 4;
               break;
            case 9:
               name = "空调";
               this.deviceTypeIndex = 5;
         }

         switch(this.lastQueryResult) {
            // Reply 23 accepts only indexes 0, 1 and 3, that is, deviceTypeId 4, 5 or 7. For
            // example, deviceTypeId 6 gives index 2 and a failure toast that includes the type's
            // name.
            case 23:
               if(this.deviceTypeIndex != 0 && this.deviceTypeIndex != 1 && this.deviceTypeIndex != 3) {
                  this.showToast("登记失败,旧设备不能登记为" + name + ",请重新登记!");
                  this.dismissLoadingDialog();
               } else if(this.replaceFlag == 101) {
                  // For example, code "AA:BB:CC:DD:EE:FF" is passed as the MAC along with
                  // "AABBCCDDEEFF". Because the MAC contains colons, the called method takes the
                  // SN from deviceInfo.devMac instead.
                  this.replaceSnDevice(this.deviceCode, this.deviceCode.replace(":", ""));
               } else {
                  this.registerSnDevice(this.deviceCode, this.deviceCode.replace(":", ""));
               }
               break;
            case 28:
            // For 28 and 48, PosID and the chosen type must agree in both directions. PosID 2
            // requires index 2 and PosID 5 requires index 5, while any other PosID rejects indexes
            // 2 and 5. For example, PosID 0 with deviceTypeId 9 (index 5) is refused.
            case 48:
               // PosID 2 marks a washing machine, 5 an air conditioner
               if(PosID == 2) {
                  if(this.deviceTypeIndex != 2) {
                     this.showToast("此设备不能登记为非洗衣机类型!");
                     this.dismissLoadingDialog();
                     return;
                  }
               } else if(PosID == 5) {
                  if(this.deviceTypeIndex != 5) {
                     this.showToast("此设备不能登记为非空调类型!");
                     this.dismissLoadingDialog();
                     return;
                  }
               } else {
                  if(this.deviceTypeIndex == 2) {
                     this.showToast("此设备不能登记为洗衣机!");
                     this.dismissLoadingDialog();
                     return;
                  }

                  if(this.deviceTypeIndex == 5) {
                     this.showToast("此设备不能登记为空调!");
                     this.dismissLoadingDialog();
                     return;
                  }
               }

               if(this.replaceFlag == 101) {
                  this.replaceSnDevice(this.deviceCode, this.deviceCode.replace(":", ""));
               } else {
                  this.registerSnDevice(this.deviceCode, this.deviceCode.replace(":", ""));
               }
               break;
         }
      } else {
         // A failed query ends the attempt and closes the loading dialog.
         this.dismissLoadingDialog();
         Common. showToast(this,R.string.device_regeister_fail, Gravity.CENTER);
      }

   }

   /**
    * Sends qingchushebei. Its answer arrives in qingchushebeiOnback, which sends the project next.
    */
   private void clearDevice() {
      CMDUtils.qingchushebei(this.bluetoothService, false);
   }

   /**
    * Sends the chosen project ID and the server's deviceId to the device with xiafaxiangmu, and
    * the answer arrives in xiafaxiangmuOnback. Both IDs must be non-zero, and a zero one only
    * shows a toast. An IOException from the send ends the attempt with a toast.
    */
   private void sendProjectSetting() {
      int projectId = (Integer) this.projectNameText.getTag();
      if(projectId == 0) {
         Common. showToast(this,R.string.select_project_first, Gravity.CENTER);
      } else if(this.deviceId == 0) {
         Common. showToast(this, "设备编号:NULL", Gravity.CENTER);
      } else {
         try {
            CMDUtils.xiafaxiangmu(this.bluetoothService, this.deviceId, (Integer) this.projectNameText.getTag(), true);
         } catch (IOException e) {
            e.printStackTrace();
            Common. showToast(this, "下发项目失败,请检查参数是否完整", Gravity.CENTER);
            this.dismissLoadingDialog();
         }
      }

   }

   /**
    * Shown when checkDeviceInArea reports the room as taken, and only if tipsDialog exists. Cancel
    * just closes the dialog. Replace sets replaceFlag to 101 and repeats the route: an SN code
    * calls replaceSnDevice directly, and any other code reconnects so that chaxueshebeiOnback
    * chooses replaceSnDevice.
    */
   private void showReplaceDialog() {
      this.dismissLoadingDialog();
      if(this.tipsDialog != null) {
         this.tipsDialog.withTitle(this.getString(R.string.tips)).withMessage("该房间已登记,是否进行替换?").withEffect(DialogAnimation.Fadein).isCancelableOnTouchOutside(false).withButton1Text(this.getString(R.string.cancel)).setButton1Click(new View.OnClickListener() {
            public void onClick(View v) {
               DeviceScanRegisterActivity.this.tipsDialog.dismiss();
            }
         }).withButton2Text("替换").setButton2Click(new View.OnClickListener() {
            public void onClick(View v) {
               DeviceScanRegisterActivity.this.tipsDialog.dismiss();
               DeviceScanRegisterActivity.this.showDefaultLoadingDialog(DeviceScanRegisterActivity.this);
               DeviceScanRegisterActivity.this.replaceFlag = 101;
               if(DeviceScanRegisterActivity.this.scanType == 1) {
                  DeviceScanRegisterActivity.this.showDefaultLoadingDialog(DeviceScanRegisterActivity.this.context);
                  DeviceScanRegisterActivity.this.replaceSnDevice("", DeviceScanRegisterActivity.this.deviceCode);
               } else {
                  DeviceScanRegisterActivity.this.connectDevice();
               }

            }
         }).show();
      }

   }

   /**
    * Looks up the scanned code on applet/getDevBySncode and stores the result in deviceInfo. An SN
    * scan fills the form from any record it gets back. Other scans fill it only when the record
    * has a MAC. Otherwise a placeholder with the QR code as devMac replaces the record, as it does
    * when data is null.
    */
   private void queryDeviceBySn(final String deviceCode) {
      if(Common.isNetWorkConnected(this)) {
         RequestBody parBody = (new okhttp3.FormBody.Builder()).add("sncode", deviceCode).add("loginCode", userInfo7.TelPhone + "," + userInfo7.loginCode).add("phoneSystem", "Android").add("version", AppConfig.version).add("secretToken", AppConfig.secretToken).build();
         Request request = (new okhttp3.Request.Builder()).url(Common.BASE_URL + "applet/getDevBySncode").post(parBody).build();
         httpClient.newCall(request).enqueue(new Callback() {
            public void onFailure(Call call, IOException e) {
               DeviceScanRegisterActivity.this.runOnUiThread(new Runnable() {
                  public void run() {

                     DeviceScanRegisterActivity.this.showToast("出错,请稍后再试!");
                  }
               });
            }

            public void onResponse(Call call, Response response) throws IOException {
               if(response.code() == 200) {
                  // The body is read on OkHttp's callback thread, and parsing plus view updates
                  // run inside runOnUiThread, because Android views may only be changed on the
                  // main thread. A non-200 reply is closed without any feedback. A non-"0"
                  // error_code shows the server's message.
                  final String finalBody = response.body().string();
                  DeviceScanRegisterActivity.this.runOnUiThread(new Runnable() {
                     @Override
                     public void run() {
                        GetDevBySncodeResponse temp = new Gson().fromJson(finalBody, GetDevBySncodeResponse.class);
                        if(temp.getError_code().equals("0")) {
                           DeviceScanRegisterActivity.this.deviceInfo = temp.getData();
                           if(DeviceScanRegisterActivity.this.deviceInfo != null) {
                              if(DeviceScanRegisterActivity.this.scanType == 1) {
                                 DeviceScanRegisterActivity.this.fillDeviceInfo(DeviceScanRegisterActivity.this.deviceInfo);
                              } else if(DeviceScanRegisterActivity.this.deviceInfo.devMac != null && !TextUtils.isEmpty(DeviceScanRegisterActivity.this.deviceInfo.devMac)) {
                                 DeviceScanRegisterActivity.this.fillDeviceInfo(DeviceScanRegisterActivity.this.deviceInfo);
                              } else {
                                 DeviceScanRegisterActivity.this.deviceInfo = new DeviceInfo();
                                 DeviceScanRegisterActivity.this.deviceInfo.DevName = DeviceScanRegisterActivity.this.getString(R.string.new_device);
                                 DeviceScanRegisterActivity.this.deviceInfo.devMac = DeviceScanRegisterActivity.this.urlEntity.params.get("dev");
                              }
                           } else {
                              DeviceScanRegisterActivity.this.deviceInfo = new DeviceInfo();
                              DeviceScanRegisterActivity.this.deviceInfo.DevName = DeviceScanRegisterActivity.this.getString(R.string.new_device);
                              DeviceScanRegisterActivity.this.deviceInfo.devMac = DeviceScanRegisterActivity.this.urlEntity.params.get("dev");
                           }
                        } else {
                           DeviceScanRegisterActivity.this.showToast(temp.getMessage());
                        }

                     }
                  });
               } else {
                  response.close();
               }

            }
         });
      } else {
         Common.showNoNetworkDailog(this.tipsDialog, this);
      }

   }

   /**
    * Works like queryDeviceBySn but sends a GET to cardAccount/cardReader/info with the user's
    * AccID and PrjID and the reader SN. Any returned record fills the form, and a missing one
    * gives a placeholder whose devMac is the QR code.
    */
   private void queryCardReader(final String sn){
       if(Common.isNetWorkConnected(this)) {
           // HttpUrl.parse returns null for a base URL it cannot parse, so this chain depends on a
           // valid BASE_URL. addQueryParameter encodes each value, including the "phone,code"
           // loginCode.
           HttpUrl url = HttpUrl.parse(Common.BASE_URL + "cardAccount/cardReader/info").newBuilder().build();
           HttpUrl.Builder urlBuilder = url.newBuilder();
           urlBuilder.addQueryParameter("accId",String.valueOf(userInfo7.AccID));
           urlBuilder.addQueryParameter("prjId",String.valueOf(userInfo7.PrjID));
           urlBuilder.addQueryParameter("cardReaderSn", sn).addQueryParameter("loginCode",String.format("%s,%s",userInfo7.TelPhone,userInfo7.loginCode))
           .addQueryParameter("phoneSystem","Android")
           .addQueryParameter("version",AppConfig.version)
           .addQueryParameter("secretToken",AppConfig.secretToken);


           Request request = (new okhttp3.Request.Builder()).url(urlBuilder.build()).get().build();

           httpClient.newCall(request).enqueue(new Callback() {
               @Override
               public void onFailure(Call call, IOException e) {
                   runOnUiThread(new Runnable() {
                       @Override
                       public void run() {
                           showToast("出错,请稍后再试!");
                       }
                   });

               }

               @Override
               public void onResponse(Call call, Response response) throws IOException {
                   if(response.code() == 200) {
                       final String finalBody = response.body().string();
                       DeviceScanRegisterActivity.this.runOnUiThread(new Runnable() {
                           @Override
                           public void run() {
                                GetDevBySncodeResponse temp = new Gson().fromJson(finalBody, GetDevBySncodeResponse.class);
                                if(temp.getError_code().equals("0")) {
                                    DeviceScanRegisterActivity.this.deviceInfo = temp.getData();
                                    if(DeviceScanRegisterActivity.this.deviceInfo!=null){
                                        DeviceScanRegisterActivity.this.fillDeviceInfo(DeviceScanRegisterActivity.this.deviceInfo);
                                    }else{
                                        DeviceScanRegisterActivity.this.deviceInfo = new DeviceInfo();
                                        DeviceScanRegisterActivity.this.deviceInfo.DevName = DeviceScanRegisterActivity.this.getString(R.string.new_device);
                                        DeviceScanRegisterActivity.this.deviceInfo.devMac = urlEntity.params.get("dev");
                                    }

                                }else{
                                    showToast(temp.getMessage());
                                }
                           }
                       });
                   } else {
                       response.close();
                   }
               }
           });
       } else {
           Common.showNoNetworkDailog(this.tipsDialog, this);
       }
   }

   /**
    * parentAreaId is the parent AreaID sent to the server. 0 lists the top level; any other value
    * lists the children of that entry.
    */
   protected void loadAreas(final int parentAreaId) {
      // Stops before the request when the project tag is 0. A failed call or a missing network
      // re-enables the rows and tells the user.
      if(Common.isNetWorkConnected(this)) {
         int projectId = (Integer) this.projectNameText.getTag();
         if(projectId == 0) {
            Common. showToast(this,R.string.select_project_first, Gravity.CENTER);
            return;
         }

         this.showDefaultLoadingDialog(this);
         // The project ID and the parent AreaID are posted to areainfo. The reply's arlist is then
         // decoded a second time as a list of AreaInfo.
         RequestBody parBody = (new okhttp3.FormBody.Builder()).add("PrjID", projectId + "").add("AreaID", parentAreaId + "").add("loginCode", userInfo7.TelPhone + "," + userInfo7.loginCode).add("phoneSystem", "Android").add("version", AppConfig.version).add("secretToken", AppConfig.secretToken).build();
         Request request = (new okhttp3.Request.Builder()).url(Common.BASE_URL + "areainfo").post(parBody).build();
         httpClient.newCall(request).enqueue(new Callback() {
            public void onFailure(Call call, IOException e) {
               DeviceScanRegisterActivity.this.runOnUiThread(new Runnable() {
                  public void run() {
                     DeviceScanRegisterActivity.this.dismissLoadingDialog();
                     DeviceScanRegisterActivity.this.selectAreaLayout.setEnabled(true);
                     DeviceScanRegisterActivity.this.selectBuildingLayout.setEnabled(true);
                     DeviceScanRegisterActivity.this.selectRoomLayout.setEnabled(true);
                      Common. showToast(DeviceScanRegisterActivity.this,R.string.get_data_fail, Gravity.CENTER);
                  }
               });
            }

            public void onResponse(Call call, Response response) throws IOException {
               final String finalBody = response.body().string();
               DeviceScanRegisterActivity.this.runOnUiThread(new Runnable() {
                  public void run() {
                     if(DialogFactory.isValidResponse(finalBody)) {
                        DeviceScanRegisterActivity.this.dismissLoadingDialog();
                        // Re-enables the rows that onClick disabled. The floor row is never
                        // disabled, so it is not listed.
                        DeviceScanRegisterActivity.this.selectAreaLayout.setEnabled(true);
                        DeviceScanRegisterActivity.this.selectBuildingLayout.setEnabled(true);
                        DeviceScanRegisterActivity.this.selectRoomLayout.setEnabled(true);
                        PublicAreaData data = new Gson().fromJson(finalBody, PublicAreaData.class);
                        if(data.error_code.equals("0")) {
                           Type listType = (new TypeToken<ArrayList<AreaInfo>>() {
                           }).getType();
                           ArrayList areas = new Gson().fromJson(data.arlist, listType);
                           // The adapter is created once and refilled after that, so all four
                           // levels share one AreaAdapter.
                           if(DeviceScanRegisterActivity.this.areaAdapter == null) {
                              DeviceScanRegisterActivity.this.areaAdapter = new AreaAdapter(DeviceScanRegisterActivity.this, areas);
                           }else {
                              DeviceScanRegisterActivity.this.areaAdapter.setData(areas);
                           }

                           DeviceScanRegisterActivity.this.spinnerListView.setAdapter(DeviceScanRegisterActivity.this.areaAdapter);
                           // The title follows the level of the rows shown (AreaMark 1 area to 4
                           // room); an empty list keeps the title already shown.
                           switch(areas == null || areas.isEmpty() ? -1 : ((AreaInfo)areas.get(0)).AreaMark - 1) {
                              case 0:
                                 DeviceScanRegisterActivity.this.spinnerTitleText.setText(R.string.select_area2);
                                 break;
                              case 1:
                                 DeviceScanRegisterActivity.this.spinnerTitleText.setText(R.string.select_building2);
                                 break;
                              case 2:
                                 DeviceScanRegisterActivity.this.spinnerTitleText.setText(R.string.select_floor2);
                                 break;
                              case 3:
                                 DeviceScanRegisterActivity.this.spinnerTitleText.setText(R.string.select_room2);
                           }

                           // The picker slides in over the form. hideSpinner or a pick closes it.
                           DeviceScanRegisterActivity.this.spinnerLayout.setVisibility(View.VISIBLE);
                           Animation inAnimation = AnimationUtils.loadAnimation(DeviceScanRegisterActivity.this, R.anim.slide_in_from_bottom);
                           DeviceScanRegisterActivity.this.spinnerLayout.setAnimation(inAnimation);
                           inAnimation.start();
                        } else if(data.error_code.equals("7")) {
                           // error_code "7" logs the user out with the server's message. The
                           // project, register, replace and card-reader calls handle "7" the same
                           // way.
                           Common.logout(DeviceScanRegisterActivity.this, DeviceScanRegisterActivity.this.prefs, DeviceScanRegisterActivity.this.tipsDialog, data.message);
                        } else {
                            Common. showToast(DeviceScanRegisterActivity.this,R.string.get_data_fail2, Gravity.CENTER);
                        }
                     }

                  }
               });
            }
         });
      } else {
         this.selectAreaLayout.setEnabled(true);
         this.selectBuildingLayout.setEnabled(true);
         this.selectRoomLayout.setEnabled(true);
         Common.showNoNetworkDailog(this.tipsDialog, this);
      }

   }

   /**
    * Fetches the project's top-level types from typeQryinfo and opens them in the picker. It reads
    * the project tag with toString and does not check the network, so onClick makes sure a project
    * tag exists first. An empty or missing list leaves typeAdapter unchanged but still opens the
    * picker.
    */
   protected void loadDeviceCategories() {
      this.showDefaultLoadingDialog(this);
      String tag =  this.projectNameText.getTag().toString();
      RequestBody parBody = (new okhttp3.FormBody.Builder()).add("PrjID", tag).add("loginCode", this.userInfo7.TelPhone + "," + this.userInfo7.loginCode).add("phoneSystem", "Android").add("version", AppConfig.version).add("secretToken", AppConfig.secretToken).build();
      Request request = (new okhttp3.Request.Builder()).url(Common.BASE_URL + "typeQryinfo").post(parBody).build();
      this.httpClient.newCall(request).enqueue(new Callback() {
         public void onFailure(Call call, IOException e) {
            DeviceScanRegisterActivity.this.runOnUiThread(new Runnable() {
               public void run() {
                  DeviceScanRegisterActivity.this.deviceCategoryLayout.setEnabled(true);
                  DeviceScanRegisterActivity.this.dismissLoadingDialog();
               }
            });
         }

         public void onResponse(Call call, Response response) throws IOException {
            final String finalBody = response.body().string();
            DeviceScanRegisterActivity.this.runOnUiThread(new Runnable() {
               public void run() {
                  if(DialogFactory.isValidResponse(finalBody)) {
                     DeviceScanRegisterActivity.this.deviceCategoryLayout.setEnabled(true);
                     DeviceScanRegisterActivity.this.dismissLoadingDialog();
                     DeciveTypeResult typeResult = new Gson().fromJson(finalBody, DeciveTypeResult.class);
                     if(typeResult.getError_code().equals("0")) {
                        DeviceScanRegisterActivity.this.deviceTypes = typeResult.getData();
                        if(DeviceScanRegisterActivity.this.deviceTypes != null && DeviceScanRegisterActivity.this.deviceTypes.size() > 0) {
                           if(DeviceScanRegisterActivity.this.typeAdapter == null) {
                              DeviceScanRegisterActivity.this.typeAdapter = new DevTypeAdapter(DeviceScanRegisterActivity.this, DeviceScanRegisterActivity.this.deviceTypes);
                           } else {
                              DeviceScanRegisterActivity.this.typeAdapter.updateTypes(DeviceScanRegisterActivity.this.deviceTypes);
                           }
                        }

                        DeviceScanRegisterActivity.this.spinnerListView.setAdapter(DeviceScanRegisterActivity.this.typeAdapter);
                        DeviceScanRegisterActivity.this.spinnerTitleText.setText(R.string.select_device_category);
                        DeviceScanRegisterActivity.this.spinnerLayout.setVisibility(View.VISIBLE);
                        Animation inAnimation = AnimationUtils.loadAnimation(DeviceScanRegisterActivity.this, R.anim.slide_in_from_bottom);
                        DeviceScanRegisterActivity.this.spinnerLayout.setAnimation(inAnimation);
                        inAnimation.start();
                     } else {
                        Toast.makeText(DeviceScanRegisterActivity.this, typeResult.getMessage(), Toast.LENGTH_SHORT).show();
                     }
                  }

               }
            });
         }
      });
   }

   /**
    * Fetches the subtypes of deviceTypes[position] from stypeQryinfo and shows the reply's data in
    * TypeNameAdapter under the same title as the categories. A failed call only closes the loading
    * dialog.
    */
   private void loadDeviceTypes(int position) {
      this.showDefaultLoadingDialog(this);
      String tag = this.projectNameText.getTag().toString();
      RequestBody parBody = (new okhttp3.FormBody.Builder()).add("PrjID", tag).add("typeID", this.deviceTypes.get(position).getTypeId() + "").add("loginCode", this.userInfo7.TelPhone + "," + this.userInfo7.loginCode).add("phoneSystem", "Android").add("version", AppConfig.version).add("secretToken", AppConfig.secretToken).build();
      Request request = (new okhttp3.Request.Builder()).url(Common.BASE_URL + "stypeQryinfo").post(parBody).build();
      this.httpClient.newCall(request).enqueue(new Callback() {
         public void onFailure(Call call, IOException e) {
            DeviceScanRegisterActivity.this.runOnUiThread(new Runnable() {
               public void run() {
                  DeviceScanRegisterActivity.this.dismissLoadingDialog();
               }
            });
         }

         public void onResponse(Call call, Response response) throws IOException {
            final String finalBody = response.body().string();
            DeviceScanRegisterActivity.this.runOnUiThread(new Runnable() {
               public void run() {
                  if(DialogFactory.isValidResponse(finalBody)) {
                     DeviceScanRegisterActivity.this.dismissLoadingDialog();
                     DeciveTypeResult2 subtypeResult = new Gson().fromJson(finalBody, DeciveTypeResult2.class);
                     DeviceScanRegisterActivity.this.deviceInfos = subtypeResult.getData();
                     if(DeviceScanRegisterActivity.this.deviceAdapter == null) {
                        DeviceScanRegisterActivity.this.deviceAdapter = new TypeNameAdapter(DeviceScanRegisterActivity.this, DeviceScanRegisterActivity.this.deviceInfos);
                     } else {
                        DeviceScanRegisterActivity.this.deviceAdapter.updateItems(DeviceScanRegisterActivity.this.deviceInfos);
                     }

                     DeviceScanRegisterActivity.this.spinnerListView.setAdapter(DeviceScanRegisterActivity.this.deviceAdapter);
                     DeviceScanRegisterActivity.this.spinnerTitleText.setText(R.string.select_device_category);
                     DeviceScanRegisterActivity.this.spinnerLayout.setVisibility(View.VISIBLE);
                     Animation inAnimation = AnimationUtils.loadAnimation(DeviceScanRegisterActivity.this, R.anim.slide_in_from_bottom);
                     DeviceScanRegisterActivity.this.spinnerLayout.setAnimation(inAnimation);
                     inAnimation.start();
                  }

               }
            });
         }
      });
   }

   /**
    * Reads the user again from the preferences and posts it to prjlist. The same body is parsed
    * twice: as PrjIDItemEntity to rebuild projectIds, and as PublicArrayData to fill the picker.
    * For example, data with PrjID 15 and 27 gives projectIds ["15", "27"].
    */
   protected void loadProjects() {
      if(Common.isNetWorkConnected(this)) {
         UserInfo ui = Common.getUserInfo(this.prefs);
         this.showDefaultLoadingDialog(this);
         RequestBody parBody = (new okhttp3.FormBody.Builder()).add("OPID", "" + ui.AccID).add("TelPhone", "" + ui.TelPhone).add("loginCode", ui.TelPhone + "," + ui.loginCode).add("phoneSystem", "Android").add("version", AppConfig.version).add("secretToken", AppConfig.secretToken).build();
         Request request = (new okhttp3.Request.Builder()).url(Common.BASE_URL + "prjlist").post(parBody).build();
         this.httpClient.newCall(request).enqueue(new Callback() {
            public void onFailure(Call call, IOException e) {
               DeviceScanRegisterActivity.this.runOnUiThread(new Runnable() {
                  public void run() {
                     DeviceScanRegisterActivity.this.dismissLoadingDialog();
                     DeviceScanRegisterActivity.this.projectNameLayout.setEnabled(true);
                      Common. showToast(DeviceScanRegisterActivity.this,R.string.get_data_fail, Gravity.CENTER);
                  }
               });
            }

            public void onResponse(Call call, Response response) throws IOException {
               final String finalBody = response.body().string();
               DeviceScanRegisterActivity.this.runOnUiThread(new Runnable() {
                  public void run() {
                     if(DialogFactory.isValidResponse(finalBody)) {
                        DeviceScanRegisterActivity.this.dismissLoadingDialog();
                        DeviceScanRegisterActivity.this.projectNameLayout.setEnabled(true);
                        PrjIDItemEntity prjResult = new Gson().fromJson(finalBody, PrjIDItemEntity.class);
                        if(prjResult != null && prjResult.getError_code().equals("0")) {
                            // A new list on each success, so IDs from an earlier reply do not
                            // linger. A reply that is not "0" keeps the previous list.
                            DeviceScanRegisterActivity.this.projectIds = new ArrayList();
                           List items = prjResult.getData();
                           if(items != null && items.size() > 0) {
                             for(int i = 0; i < items.size(); ++i) {
                                  DeviceScanRegisterActivity.this.projectIds.add("" + ((PrjIDItem)items.get(i)).getPrjID());
                              }
                           }
                        }

                        PublicArrayData projectData = new Gson().fromJson(finalBody, PublicArrayData.class);
                        if(projectData.error_code.equals("0")) {
                           Type listType = (new TypeToken<ArrayList<ProjectInfo>>() {
                           }).getType();
                           ArrayList projects = new Gson().fromJson(projectData.data, listType);
                           if(DeviceScanRegisterActivity.this.projectAdapter == null) {
                              DeviceScanRegisterActivity.this.projectAdapter = new ProjectAdapter2(DeviceScanRegisterActivity.this, projects);
                           } else {
                              DeviceScanRegisterActivity.this.projectAdapter.updateProjects(projects);
                           }

                           DeviceScanRegisterActivity.this.spinnerListView.setAdapter(DeviceScanRegisterActivity.this.projectAdapter);
                           DeviceScanRegisterActivity.this.spinnerTitleText.setText(R.string.select_project_name);
                           DeviceScanRegisterActivity.this.spinnerLayout.setVisibility(View.VISIBLE);
                           Animation inAnimation = AnimationUtils.loadAnimation(DeviceScanRegisterActivity.this, R.anim.slide_in_from_bottom);
                           DeviceScanRegisterActivity.this.spinnerLayout.setAnimation(inAnimation);
                           inAnimation.start();
                        } else if(projectData.error_code.equals("7")) {
                           Common.logout(DeviceScanRegisterActivity.this, DeviceScanRegisterActivity.this.prefs, DeviceScanRegisterActivity.this.tipsDialog, projectData.message);
                        } else {
                            Common. showToast(DeviceScanRegisterActivity.this,R.string.get_data_fail2, Gravity.CENTER);
                        }
                     }

                  }
               });
            }
         });
      } else {
         this.projectNameLayout.setEnabled(true);
         Common.showNoNetworkDailog(this.tipsDialog, this);
      }

   }

   /**
    * Posts the registration to applet/registerSnDevice. On success deviceId is taken from the
    * reply, or from the record's DevID when the reply has none. SN scans then close the screen
    * after one second. Other scans continue on the device with clearDevice, which leads to the
    * project and type steps.
    */
   private void registerSnDevice(String devMac, String devSn) {
      if(Common.isNetWorkConnected(this)) {
         int areaId = (Integer) this.selectRoomText.getTag();
         int deviceId = 0;
         int devPrjId = 0;
         // DeviceID reuses the record's DevID only when that ID is positive and the record already
         // belongs to the chosen project. Otherwise 0 is sent.
         if(this.deviceInfo.DevID > 0 && this.deviceInfo.PrjID == this.projectId) {
            deviceId = this.deviceInfo.DevID;
            devPrjId = this.deviceInfo.DevID;
         }

         // The SN is chosen in this order: a MAC with colons gives the stored devMac without
         // colons, any other non-empty MAC is used as it is, and an empty MAC keeps the devSn
         // argument. For example, ("", "SN123") sends DeviceSn "SN123" with an empty DeviceMac.
         if(devMac != null && !TextUtils.isEmpty(devMac)) {
            if(devMac.contains(":")) {
               devSn = this.deviceInfo.devMac.replace(":", "");
            } else {
               devSn = devMac;
            }
         }

         // devTypeStatus carries scanType. IsUse is always "1" and protocolType is empty, while
         // replaceSnDevice sends protocolType "0".
         RequestBody parBody = (new okhttp3.FormBody.Builder()).add("AreaID", "" + areaId).add("DevDescript", this.deviceName).add("DevName", this.deviceName).add("DevTypeID", this.devTypeId).add("DeviceID", "" + deviceId).add("DeviceMac", devMac).add("DeviceSn", devSn).add("IsUse", "1").add("OPID", "" + this.userInfo7.AccID).add("PrjID", "" + this.projectId).add("devTypeStatus", String.valueOf(this.scanType)).add("loginCode", this.userInfo7.TelPhone + "," + this.userInfo7.loginCode).add("phoneSystem", "Android").add("version", AppConfig.version).add("secretToken", AppConfig.secretToken).add("protocolType", "").build();
         Request request = (new okhttp3.Request.Builder()).url(Common.BASE_URL + "applet/registerSnDevice").post(parBody).build();
         this.httpClient.newCall(request).enqueue(new Callback() {
            public void onFailure(Call call, IOException e) {
               DeviceScanRegisterActivity.this.runOnUiThread(new Runnable() {
                  public void run() {
                     DeviceScanRegisterActivity.this.dismissLoadingDialog();
                      Common. showToast(DeviceScanRegisterActivity.this,R.string.device_regeister_fail, Gravity.CENTER);
                  }
               });
            }

            public void onResponse(Call call, Response response) throws IOException {
               final String finalBody = response.body().string();
               DeviceScanRegisterActivity.this.runOnUiThread(new Runnable() {
                  public void run() {
                     if(DialogFactory.isValidResponse(finalBody)) {
                        RegisterSnDeviceResponse response = new Gson().fromJson(finalBody, RegisterSnDeviceResponse.class);
                        // A null parse result is treated as a failed registration.
                        if(response != null) {
                           if(response.getError_code().equals("0")) {
                              if(response.getDevID() != null) {
                                 DeviceScanRegisterActivity.this.deviceId = Integer.valueOf(response.getDevID());
                              } else {
                                 DeviceScanRegisterActivity.this.deviceId = DeviceScanRegisterActivity.this.deviceInfo.DevID;
                              }
                              if(DeviceScanRegisterActivity.this.scanType != 1) {
                                 DeviceScanRegisterActivity.this.clearDevice();
                              } else {
                                  Common. showToast(DeviceScanRegisterActivity.this,R.string.device_regeister_success, Gravity.CENTER);
                                 DeviceScanRegisterActivity.this.dismissLoadingDialog();
                                 DeviceScanRegisterActivity.this.messageHandler.postDelayed(new Runnable() {
                                    public void run() {
                                       DeviceScanRegisterActivity.this.setResult(RESULT_OK);
                                       DeviceScanRegisterActivity.this.finish();
                                    }
                                 }, 1000L);
                              }
                           } else if(response.getError_code().equals("7")) {
                              DeviceScanRegisterActivity.this.dismissLoadingDialog();
                              Common.logout(DeviceScanRegisterActivity.this, DeviceScanRegisterActivity.this.prefs, DeviceScanRegisterActivity.this.tipsDialog, response.getMessage());
                           } else {
                              DeviceScanRegisterActivity.this.dismissLoadingDialog();
                              Common. showToast(DeviceScanRegisterActivity.this, response.getMessage(), Gravity.CENTER);
                           }
                        } else {
                           DeviceScanRegisterActivity.this.dismissLoadingDialog();
                            Common. showToast(DeviceScanRegisterActivity.this,R.string.device_regeister_fail, Gravity.CENTER);
                        }
                     }

                  }
               });
            }
         });
      } else {
         Common.showNoNetworkDailog(this.tipsDialog, this);
      }

   }

   /**
    * Registers a card reader with a GET to cardAccount/registerCardReader, sending the name built
    * in startRegister as AreaName. On success the screen closes with RESULT_OK after one
    * second.
    */
   private void registerCardReader(String devMac, String devSn) {
       // The room tag is read before the network check and must be an Integer.
       int areaId = (Integer) this.selectRoomText.getTag();

       if(Common.isNetWorkConnected(this)) {
           // The reader SN starts as devMac. A non-empty MAC with colons gives the stored devMac
           // without colons, and an empty or null MAC gives devSn. startRegister passes "" and the
           // scanned code, so the code itself is sent as CardReaderSn.
           String sn =devMac;
           if(devMac != null && !TextUtils.isEmpty(devMac)) {
               if(devMac.contains(":")) {
                   sn = this.deviceInfo.devMac.replace(":", "");
               }
           } else {
               sn = devSn;
           }

           HttpUrl url = HttpUrl.parse(Common.BASE_URL+"cardAccount/registerCardReader").newBuilder().build();
           HttpUrl.Builder urlBuilder = url.newBuilder();
           urlBuilder.addQueryParameter("AreaID",String.valueOf(areaId));
           urlBuilder.addQueryParameter("AreaName", deviceName).addQueryParameter("CardReaderSn", sn).addQueryParameter("DevTypeID",devTypeId)
           .addQueryParameter("OpID",String.valueOf(userInfo7.AccID))
                   .addQueryParameter("PrjID",String.valueOf(projectId))
                   .addQueryParameter("loginCode",String.format("%s,%s",userInfo7.TelPhone,userInfo7.loginCode))
                    .addQueryParameter("phoneSystem","Android")
                    .addQueryParameter("version",AppConfig.version)
                    .addQueryParameter("secretToken",AppConfig.secretToken);


           Request request = (new okhttp3.Request.Builder()).url(urlBuilder.build()).get().build();

           httpClient.newCall(request).enqueue(new Callback() {
               @Override
               public void onFailure(Call call, IOException e) {
                   runOnUiThread(new Runnable() {
                       @Override
                       public void run() {
                           dismissLoadingDialog();
                           Common. showToast(DeviceScanRegisterActivity.this,R.string.device_regeister_fail, Gravity.CENTER);
                       }
                   });

               }

               @Override
               public void onResponse(Call call, Response response) throws IOException {
                   final String finalBody = response.body().string();
                   DeviceScanRegisterActivity.this.runOnUiThread(new Runnable() {
                       @Override
                       public void run() {
                           if(DialogFactory.isValidResponse(finalBody)) {
                               BaseEntity temp = new Gson().fromJson(finalBody, BaseEntity.class);
                               if(temp!=null){
                                   if(temp.getError_code().equals("0")) {
                                       Common. showToast(DeviceScanRegisterActivity.this,R.string.device_regeister_success, Gravity.CENTER);
                                       dismissLoadingDialog();
                                       messageHandler.postDelayed(new Runnable() {
                                           @Override
                                           public void run() {
                                               DeviceScanRegisterActivity.this.setResult(RESULT_OK);
                                               DeviceScanRegisterActivity.this.finish();
                                           }
                                       }, 1000);
                                   }else if(temp.getError_code().equals("7")) {
                                       dismissLoadingDialog();
                                       Common.logout(DeviceScanRegisterActivity.this, DeviceScanRegisterActivity.this.prefs, DeviceScanRegisterActivity.this.tipsDialog, temp.getMessage());
                                   } else {
                                       dismissLoadingDialog();
                                       Common. showToast(DeviceScanRegisterActivity.this, temp.getMessage(), Gravity.CENTER);
                                   }
                               }else{
                                   dismissLoadingDialog();
                                   Common. showToast(DeviceScanRegisterActivity.this,R.string.device_regeister_fail, Gravity.CENTER);
                               }

                           }

                       }
                   });
               }
           });
       } else {
           Common.showNoNetworkDailog(this.tipsDialog, this);
       }
   }

   /**
    * Posts the replacement to applet/replaceSnDevice, always with the record's DevID and with
    * projectId as PrjID. Before that, a device already in a project other than 0 or 1, whose
    * DevName lacks a fixed marker text, is refused unless its PrjID is in projectIds. While
    * projectIds is null, no such check is made.
    */
   private void replaceSnDevice(String devMac, String devSn) {
      int deviceId = this.deviceInfo.DevID;
      int devPrjId = this.deviceInfo.PrjID;
      int prjId = this.projectId;
      if(devPrjId != 0) {
         if(this.projectIds != null) {
            if(this.deviceInfo.PrjID != 1 && !this.deviceInfo.DevName.contains("凯路")) {
               if(!this.projectIds.contains("" + this.deviceInfo.PrjID)) {
                  this.showToast("对不起,你无操作此设备的权限!");
                  this.dismissLoadingDialog();
                  return;
               }

               prjId = this.projectId;
            } else {
               prjId = this.projectId;
            }
         }
      } else {
         prjId = this.projectId;
      }

      // A colon MAC gives the stored devMac without colons as the SN; any other non-empty devMac
      // is used as it is. An empty devMac (an SN scan) keeps the devSn argument.
      if(devMac != null && !TextUtils.isEmpty(devMac)) {
         if(devMac.contains(":")) {
            devSn = this.deviceInfo.devMac.replace(":", "");
         } else {
            devSn = devMac;
         }
      }

      int areaId = (Integer) this.selectRoomText.getTag();
      // Unlike registration, the request carries DevID from the record and no DevDescript, OPID or
      // IsUse.
      RequestBody parBody = (new okhttp3.FormBody.Builder()).add("AreaID", "" + areaId).add("DevID", String.valueOf(deviceId)).add("DevName", "" + this.deviceName).add("DevTypeID", this.devTypeId).add("DeviceMac", devMac).add("DeviceSn", devSn).add("PrjID", "" + prjId).add("devTypeStatus", String.valueOf(this.scanType)).add("loginCode", this.userInfo7.TelPhone + "," + this.userInfo7.loginCode).add("phoneSystem", "Android").add("version", AppConfig.version).add("secretToken", AppConfig.secretToken).add("protocolType", "0").build();
      Request request = (new okhttp3.Request.Builder()).url(Common.BASE_URL + "applet/replaceSnDevice").post(parBody).build();
      this.httpClient.newCall(request).enqueue(new Callback() {
         public void onFailure(Call call, IOException e) {
            DeviceScanRegisterActivity.this.runOnUiThread(new Runnable() {
               public void run() {
                   // A transport failure shows a toast and closes the loading dialog.
                   Common. showToast(DeviceScanRegisterActivity.this, "设备更改失败,设备已经初始化", Gravity.CENTER);
                  DeviceScanRegisterActivity.this.dismissLoadingDialog();
               }
            });
         }

         public void onResponse(Call call, Response response) throws IOException {
            final String finalBody = response.body().string();
            DeviceScanRegisterActivity.this.runOnUiThread(new Runnable() {
               public void run() {
                  if(DialogFactory.isValidResponse(finalBody)) {
                     ReplaceSnDeviceResponse response = new Gson().fromJson(finalBody, ReplaceSnDeviceResponse.class);
                     if(response != null) {
                        if(response.getError_code().equals("0")) {
                           if(response.getDevID() != null) {
                              DeviceScanRegisterActivity.this.deviceId = Integer.valueOf(response.getDevID());
                           } else {
                              DeviceScanRegisterActivity.this.deviceId = DeviceScanRegisterActivity.this.deviceInfo.DevID;
                           }

                            // The replace-success toast shows before the device steps. As with
                            // registration, SN scans close after one second and other scans go on
                            // to clearDevice.
                            Common. showToast(DeviceScanRegisterActivity.this,R.string.device_regeister_success2, Gravity.CENTER);
                           if(DeviceScanRegisterActivity.this.scanType != 1) {
                              DeviceScanRegisterActivity.this.clearDevice();
                           } else {
                              DeviceScanRegisterActivity.this.dismissLoadingDialog();
                              DeviceScanRegisterActivity.this.messageHandler.postDelayed(new Runnable() {
                                 public void run() {
                                    DeviceScanRegisterActivity.this.setResult(RESULT_OK);
                                    DeviceScanRegisterActivity.this.finish();
                                 }
                              }, 1000L);
                           }
                        } else if(response.getError_code().equals("7")) {
                           Common.logout(DeviceScanRegisterActivity.this, DeviceScanRegisterActivity.this.prefs, DeviceScanRegisterActivity.this.tipsDialog, response.getMessage());
                           DeviceScanRegisterActivity.this.dismissLoadingDialog();
                        } else {
                            Common. showToast(DeviceScanRegisterActivity.this, response.getMessage(), Gravity.CENTER);
                           DeviceScanRegisterActivity.this.dismissLoadingDialog();
                        }
                     } else {
                         Common. showToast(DeviceScanRegisterActivity.this, "设备更改失败", Gravity.CENTER);
                        DeviceScanRegisterActivity.this.dismissLoadingDialog();
                     }
                  }

               }
            });
         }
      });
   }

   /**
    * Asks isDevbyAreaId whether the chosen room already holds a device of this subtype. It does
    * not check the network, and no loading dialog is shown before it. Code 1 continues without the
    * card-reader branch: SN scans register directly and every other scan connects over Bluetooth.
    * Codes other than 0, 1 and 2 do nothing.
    */
   private void checkDeviceInArea() {
      int areaId = (Integer) this.selectRoomText.getTag();
      RequestBody parBody = (new okhttp3.FormBody.Builder()).add("PrjID", "" + this.projectId).add("DevType", this.devTypeId).add("AreaId", "" + areaId).add("loginCode", this.userInfo7.TelPhone + "," + this.userInfo7.loginCode).add("phoneSystem", "Android").add("version", AppConfig.version).add("secretToken", AppConfig.secretToken).build();
      Request request = (new okhttp3.Request.Builder()).url(Common.BASE_URL + "isDevbyAreaId").post(parBody).build();
      this.httpClient.newCall(request).enqueue(new Callback() {
         public void onFailure(Call call, IOException e) {
            DeviceScanRegisterActivity.this.runOnUiThread(new Runnable() {
               public void run() {
                  DeviceScanRegisterActivity.this.dismissLoadingDialog();
               }
            });
         }

         public void onResponse(Call call, Response response) throws IOException {
            final String finalBody = response.body().string();
            DeviceScanRegisterActivity.this.runOnUiThread(new Runnable() {
               public void run() {
                  if(DialogFactory.isValidResponse(finalBody)) {
                     WashingOrderBean roomCheck = new Gson().fromJson(finalBody, WashingOrderBean.class);
                     if(roomCheck != null) {
                        // 0: the room already has a device, 1: the room is free, 2: error message
                        int errorCode = Integer.parseInt(roomCheck.getError_code());
                        // error_code must be numeric, because parseInt rejects other text.
                        switch(errorCode) {
                           case 0:
                              DeviceScanRegisterActivity.this.showReplaceDialog();
                              return;
                           case 1:
                              if(DeviceScanRegisterActivity.this.scanType == 1) {
                                 DeviceScanRegisterActivity.this.showDefaultLoadingDialog(DeviceScanRegisterActivity.this.context);
                                 DeviceScanRegisterActivity.this.registerSnDevice("", DeviceScanRegisterActivity.this.deviceCode);
                              } else {
                                 DeviceScanRegisterActivity.this.connectDevice();
                              }

                              return;
                           case 2:
                              DeviceScanRegisterActivity.this.showToast(roomCheck.getMessage());
                              DeviceScanRegisterActivity.this.dismissLoadingDialog();
                        }
                     }

                  }
               }
            });
         }
      });
   }

   /**
    * Copies the server record into the form. Only non-zero IDs and non-empty names overwrite, so
    * missing fields keep whatever is already shown. Each level's tag is set together with its
    * text, so a fully prefilled form passes startRegister's checks without opening any picker. For
    * example, DevTypeID 12 gives devTypeId "12", and Dsbtypeid becomes deviceTypeId.
    */
   private void fillDeviceInfo(DeviceInfo deviceDetailResponse) {
      if(deviceDetailResponse.DevTypeID != 0) {
         this.devTypeId = "" + deviceDetailResponse.DevTypeID;
         this.savedDevTypeId = deviceDetailResponse.DevTypeID;
      }

      if(deviceDetailResponse.Dsbtypeid != 0) {
         this.deviceTypeId = deviceDetailResponse.Dsbtypeid;
      }

      if(!TextUtils.isEmpty(deviceDetailResponse.devMac)) {
         this.myMacText.setText(deviceDetailResponse.devMac);
      }

      if(!TextUtils.isEmpty(deviceDetailResponse.DevTypeName)) {
         this.deviceCategoryText.setText(deviceDetailResponse.DevTypeName);
      }

      if(!TextUtils.isEmpty(deviceDetailResponse.PrjName)) {
         // The project tag is set only together with a non-empty PrjName, so a record without a
         // project name leaves the project to be picked.
         this.projectNameText.setTag(deviceDetailResponse.PrjID);
         this.projectNameText.setText(deviceDetailResponse.PrjName);
      }

      if(!TextUtils.isEmpty(deviceDetailResponse.QUName)) {
         this.selectAreaText.setTag(deviceDetailResponse.QUID);
         this.selectAreaText.setText(deviceDetailResponse.QUName);
      }

      if(!TextUtils.isEmpty(deviceDetailResponse.LDName)) {
         this.selectBuildingText.setText(deviceDetailResponse.LDName);
         this.selectBuildingText.setTag(deviceDetailResponse.LDID);
      }

      if(!TextUtils.isEmpty(deviceDetailResponse.LCName)) {
         this.selectFloorText.setText(deviceDetailResponse.LCName);
         this.selectFloorText.setTag(deviceDetailResponse.LCID);
      }

      if(!TextUtils.isEmpty(deviceDetailResponse.FJName)) {
         this.selectRoomText.setTag(deviceDetailResponse.FJID);
         this.selectRoomText.setText(deviceDetailResponse.FJName);
      }

   }
}

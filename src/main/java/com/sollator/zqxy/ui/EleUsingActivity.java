package com.sollator.zqxy.ui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.jooronjar.BluetoothService;
import com.example.jooronjar.utils.AnalyTools;
import com.example.jooronjar.utils.CMDUtils;
import com.example.jooronjar.utils.DigitalTrans;
import com.example.jooronjar.utils.WaterCodeListener;
import com.google.gson.Gson;
import com.sollator.zqxy.R;
import com.sollator.zqxy.AppConfig;
import com.sollator.zqxy.common.Common;
import com.sollator.zqxy.databean.DeviceInfo;
import com.sollator.zqxy.databean.PrjIDItem;
import com.sollator.zqxy.databean.PrjIDItemEntity;
import com.sollator.zqxy.databean.UserInfo;
import com.sollator.zqxy.databean.WashingModelInfo;
import com.sollator.zqxy.databean.WashingPerMonneyBean;
import com.sollator.zqxy.databean.WashingPerMonneyResult;
import com.sollator.zqxy.response.DownFateEntity;
import com.sollator.zqxy.response.PublicGetData;
import com.sollator.zqxy.utils.AppPreference;
import com.sollator.zqxy.utils.DialogFactory;
import com.sollator.zqxy.utils.ResponseDecryptor;
import com.sollator.zqxy.utils.SignUtils;
import com.sollator.zqxy.widget.TimeView;
import com.sollator.zqxy.widget.DialogAnimation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * 蓝牙使用设备界面
 */
public class EleUsingActivity extends BaseActivity implements WaterCodeListener {

    /**
     * 设备状态
     */
    private int state = 0;

    /**
     * 连接状态标识
     */
    private String stateKey;


    private ImageView deviceStateImage;
    private ProgressBar progressBar;
    private TextView connectStateText;
    private RelativeLayout modelChooseLayout;

    /**
     * 项目名称  设备名称   设备模式             账单金额 余额
     */
    private TextView projectNameText, deviceNameText, deviceModelText, billText, remainText;
    /**
     * 设备类型ID
     */
    private String deviceTypeId;

    /**
     * 蓝牙适配器
     */
    private BluetoothAdapter bluetoothAdapter;

    /**
     * 设备信息
     */
    private DeviceInfo deviceInfo;

    // 设备工作模式
    private WashingModelInfo selectedModel;
    /**
     * The process-wide instance from BluetoothService.sharedManager(), assigned in initViews;
     * getState() == 3 is the value that message 1's comments mark as connected, and the code
     * checks it before each stop() call.
     */
    private BluetoothService bluetoothService = null;
    private TimeView washTimeView;

    /**
     * App-wide preference wrapper; here it only stores LAST_DOWNROTE_TIME, the timestamp
     * requestDownRate uses to refuse rate requests less than 15 seconds apart.
     */
    private AppPreference preferences;
    /**
     * Parsed reply of the last downRate_dryer request; saveConsume and saveZeroConsume read its
     * ConsumeDT, so they rely on a rate response having been parsed first.
     */
    private DownFateEntity downFateEntity;
    /**
     * Filled by caijishujuOnback and read by fanhuicunchuOnback: the time text and money string
     * are forwarded to EleConsumeActivity, and recordAccId decides whether the current user is the
     * one who used the device.
     */
    private String timeText;
    private String deductMoney;
    private int recordAccId;
    /**
     * Model name passed to the result screen; set from the order lookup in fetchOrderByMac or from
     * selectedModel when a rate download succeeds.
     */
    private String modelName;

    /**
     * prefs and userInfo must be loaded before initViews, which reads userInfo.GroupID, and
     * initViews must run before bindDeviceAndLoad because it finds the views and assigns
     * bluetoothAdapter and bluetoothService, which the connect call uses. The launching intent has
     * to carry extras with a DeviceInfo; a null extras bundle throws a NullPointerException at
     * getSerializable.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ele_using);
        prefs = getSharedPreferences("adminInfo", Context.MODE_PRIVATE);
        userInfo = Common.getUserInfo(prefs);
        deviceInfo = (DeviceInfo) getIntent().getExtras().getSerializable("DeviceInfo");
        preferences = AppPreference.getInstance();
        preferences.init(EleUsingActivity.this);

        messageHandler.sendEmptyMessage(0x66);

        initViews();
        bindDeviceAndLoad();

        setClickListeners();


        // onDestroy undoes this registration; onevetMsg is the only subscriber method in the
        // class.
        EventBus.getDefault().register(this);

    }

    /**
     * Handles two kinds of re-delivery to the running activity. A new DeviceInfo clears the chosen
     * model and rebuilds the views and the connection for that device; a "model_chose" extra
     * instead records the model, shows its name and price, and sends a status query, at once when
     * connected or through a reconnect otherwise, so the reply in chaxueNewshebeiOnback finds
     * selectedModel set and can start the rate request.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getExtras() == null) return;
        if (intent.getExtras().getSerializable("DeviceInfo") != null) {
            deviceInfo = (DeviceInfo) intent.getExtras().getSerializable("DeviceInfo");
            // Cleared so that a model picked for the previous device does not start a rate request
            // on the new one when its idle reply arrives.
            selectedModel = null;
            initViews();
            reloadDeviceAndConnect();
            setClickListeners();

        } else if (intent.getExtras().getSerializable("model_chose") != null) {
            WashingModelInfo model = (WashingModelInfo) intent.getExtras().getSerializable("model_chose");
            selectedModel = model;
            if (model != null) {
                deviceModelText.setText(selectedModel.getTypename());
                int tmoney = 0;
                // The price string must be a plain integer: "150" becomes 150 and is passed with
                // the yuan label to Common.getShowMonty, a null price shows 0, and a non-numeric
                // one throws NumberFormatException.
                if (selectedModel.getMoney() != null)
                    tmoney = Integer.parseInt(selectedModel.getMoney());
                billText.setText(Common.getShowMonty(tmoney, getString(R.string.yuan1)));


                // When connected, the query goes out now; otherwise the reconnect reaches state
                // 34, whose rendering sends the same query.
                if (bluetoothService.getState() == 3) {
                    showLoading();
                    CMDUtils.chaxueshebei(bluetoothService, true);
                } else { //重连
                    showLoading();
                    bluetoothService.connect(bluetoothAdapter.getRemoteDevice(deviceInfo.devMac));
                }

            }
        }


    }

    /**
     * Same display reset as bindDeviceAndLoad, for a device received in onNewIntent, but the
     * connect is posted 200 ms later on a new Handler created on the main thread, and the project
     * list is not reloaded. The shown balance is AccMoney plus GivenAccMoney, so 500 and 200 are
     * passed to the formatter as 700.
     */
    private void reloadDeviceAndConnect() {
        if (deviceInfo != null) {
            deviceTypeId = "" + deviceInfo.DevTypeID;
            projectNameText.setText(deviceInfo.PrjName);
            deviceNameText.setText(deviceInfo.DevName);
            remainText.setText(Common.getShowMonty(userInfo.AccMoney + userInfo.GivenAccMoney, getString(R.string.yuan1)));
        }
        billText.setText(Common.getShowMonty(0, getString(R.string.yuan1)));
        deviceModelText.setText("--");


        // With Bluetooth off, state 31 makes an image tap reopen the Bluetooth dialog;
        // stateReceiver moves to 32 once the adapter reports STATE_ON.
        if (!bluetoothAdapter.isEnabled()) {
            state = 31;
            updateStateView(state);
            showBluetoothDisconnectDialog();
        } else {
            showLoading();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    bluetoothService.connect(bluetoothAdapter.getRemoteDevice(deviceInfo.devMac));
                }
            }, 200);
        }
    }

    /**
     * 初始化view
     */
    private void initViews() {
        // The title follows Dsbtypeid: 7 and 8 get their own titles, and any other value gets the
        // generic Bluetooth device title.
        int type  = deviceInfo.getDsbtypeid();
        switch (type){
            case 7:
                initTitleBar("吹风机");
                break;
            case 8:
                initTitleBar("充电");
                break;
            default:
                initTitleBar("蓝牙设备");
                break;
        }

        // Only for GroupID 2 accounts is logoutButton hidden, relabelled and given a handler that
        // opens SearchBratheDeviceActivity with capture_type 6.
        if (userInfo.GroupID == 2) {
            logoutButton.setVisibility(View.GONE);
            logoutButton.setText("更换洗衣机");
            logoutButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(EleUsingActivity.this, SearchBratheDeviceActivity.class);
                    intent.putExtra("capture_type", 6);
                    startActivity(intent);
                }
            });
        }

        projectNameText = (TextView) findViewById(R.id.project_name_txt);
        deviceStateImage = (ImageView) findViewById(R.id.device_state_img);
        progressBar = (ProgressBar) findViewById(R.id.progressbar);
        connectStateText = (TextView) findViewById(R.id.device_connect_state_txt);
        modelChooseLayout = (RelativeLayout) findViewById(R.id.washing_model_chose);
        deviceNameText = (TextView) findViewById(R.id.device_name_txt);
        deviceModelText = (TextView) findViewById(R.id.device_model_txt);
        billText = (TextView) findViewById(R.id.monney_bill);
        remainText = (TextView) findViewById(R.id.monney_remain);
        washTimeView = (TimeView) findViewById(R.id.washing_time);

        // initViews runs again from onNewIntent, so the image and label return to the unconnected
        // look before the next connect.
        deviceStateImage.setImageResource(R.mipmap.washing_unconnect);//默认是未连接
        connectStateText.setText("未连接");


        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // The shared service is given messageHandler here and again in onResume; messageHandler is
        // where this screen reads connection states (what 1) and raw device bytes (what 2).
        bluetoothService = BluetoothService.sharedManager();
        bluetoothService.setHandlerContext(this.messageHandler);
        // Register for broadcasts on BluetoothAdapter state change
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // The receiver covers adapter on/off and bond changes. It is unregistered in
        // releaseResources and again in onDestroy, which catches IllegalArgumentException so that
        // a receiver already removed by releaseResources does not crash the teardown.
        this.registerReceiver(stateReceiver, filter);

        // Registers this activity with AnalyTools as its WaterCodeListener, the interface whose
        // callback methods (chaxueNewshebeiOnback, xiafafeilvOnback and the rest) are implemented
        // at the end of this class.
        AnalyTools.setWaterCodeLisnter(this);
    }

    /**
     * First-time setup of the labels and the connection: with the adapter enabled it connects at
     * once by MAC and shows the loading bar, otherwise it shows the Bluetooth-off state. Unlike
     * reloadDeviceAndConnect it also calls loadProjectList, whose result feeds the GroupID 1
     * permission check in chaxueNewshebeiOnback.
     */
    private void bindDeviceAndLoad() {
        if (deviceInfo != null) {
            deviceTypeId = "" + deviceInfo.DevTypeID;
            projectNameText.setText(deviceInfo.PrjName);
            deviceNameText.setText(deviceInfo.DevName);
            remainText.setText(Common.getShowMonty(userInfo.AccMoney + userInfo.GivenAccMoney, getString(R.string.yuan1)));
        }
        billText.setText(Common.getShowMonty(0, getString(R.string.yuan1)));
        deviceModelText.setText("--");


        if (!bluetoothAdapter.isEnabled()) {
            state = 31;
            updateStateView(state);
            showBluetoothDisconnectDialog();
        } else {
            bluetoothService.connect(bluetoothAdapter.getRemoteDevice(deviceInfo.devMac));
            showLoading();
        }

        loadProjectList();
    }

    /**
     * Teardown run when the "bind_new_decive" event arrives. It drops the receiver, cancels the
     * pending timeout message 6, disconnects if connected, stops the countdown and zeroes both
     * retry counters, so a later device starts counting from zero.
     */
    private void releaseResources() {
        // Unregister broadcast listeners
        this.unregisterReceiver(stateReceiver);
        messageHandler.removeMessages(6);
        if (bluetoothService != null) {
            if (bluetoothService.getState() == 3) {
                bluetoothService.stop();
            }
        }

        washTimeView.stopTimer();

        retryCount = 0;
        bondRetryCount = 0;
    }

    /**
     * EventBus subscriber for plain String events; any string other than the three tested below is
     * ignored. The "monney_is_change" branch re-reads the user from preferences, so the balance
     * shown comes from what is stored there, with no server call.
     */
    @Subscribe
    public void onevetMsg(String msg) {
        if (msg.equals("washingtimeover")) {
            // the link is dropped 60 s after the last reply (message 6): connecting queries again
            if (bluetoothService.getState() == 3) CMDUtils.chaxueshebei(bluetoothService, true);
            else bluetoothService.connect(bluetoothAdapter.getRemoteDevice(deviceInfo.devMac));
        } else if (msg.equals("bind_new_decive")) {
            releaseResources();
        } else if (msg.equals("monney_is_change")) {
            userInfo = Common.getUserInfo(prefs);
            remainText.setText(Common.getShowMonty(userInfo.AccMoney + userInfo.GivenAccMoney, getString(R.string.yuan1)));
        }
    }


    /**
     * Re-points the shared service at messageHandler each time the activity returns to the
     * foreground, because another setHandlerContext call may have replaced it while the activity
     * was hidden.
     */
    @Override
    protected void onResume() {
        super.onResume();


        bluetoothService.setHandlerContext(EleUsingActivity.this.messageHandler);

    }

    @Override
    protected void onRestart() {
        super.onRestart();

    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    /**
     * Mirrors releaseResources, and also unregisters from EventBus and drops tipsDialog. The
     * dialog helpers in this class return early when tipsDialog is null, so callbacks that arrive
     * after destruction show nothing.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            this.unregisterReceiver(stateReceiver);
        } catch (IllegalArgumentException ignored) {
        }
        messageHandler.removeMessages(6);
        if (bluetoothService != null) {
            if (bluetoothService.getState() == 3) {
                bluetoothService.stop();
            }
        }
        washTimeView.stopTimer();
        EventBus.getDefault().unregister(this);
        tipsDialog = null;
    }

    /**
     * 广播, 监听手机蓝牙开启关闭
     */
    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        // STATE_ON sets state 32 so that a tap connects; STATE_OFF shows the Bluetooth dialog,
        // disconnects if connected and sets 31. Bond events for other devices are dropped by a
        // case-insensitive MAC comparison. BOND_NONE counts failed bonds: the first and second
        // trigger another connect, and the third shows the bond failure dialog and sets state 33.
        // BOND_BONDED connects to the device object from the broadcast.
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing extra reads as 0, which matches none of the BluetoothAdapter state
                // constants, so such an event falls through the switch unhandled.
                final int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                switch (blueState) {
                    case BluetoothAdapter.STATE_ON:
                        // Closes any tips dialog still on screen before the state moves to 32.
                        if (tipsDialog != null && tipsDialog.isShowing())
                            tipsDialog.dismiss();
                        state = 32;
                        updateStateView(state);
                        showLoading();
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        showBluetoothDisconnectDialog();
                        try {
                            if (bluetoothService != null)
                                if (bluetoothService.getState() == 3) {
                                    bluetoothService.stop();
                                }
                        } catch (Exception tt) {

                        }
                        // Reached even when stop() threw, because the exception is swallowed
                        // above, so the screen still shows the Bluetooth-off state.
                        state = 31;
                        updateStateView(state);
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        break;
                }
            } else if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device == null || deviceInfo == null || !device.getAddress().equalsIgnoreCase(deviceInfo.devMac)) {
                    return;
                }
                int bondState = device.getBondState();
                switch (bondState) {
                    case BluetoothDevice.BOND_NONE:
                        bondRetryCount++;
                        if (bondRetryCount >= 3) { //尝试连接3次
                            showBondFailDialog();
                            state = 33;
                            updateStateView(state);
                        } else {
                            bluetoothService.connect(bluetoothAdapter.getRemoteDevice(deviceInfo.devMac));
                        }
                        break;
                    case BluetoothDevice.BOND_BONDING:
                        break;
                    case BluetoothDevice.BOND_BONDED:
                        bluetoothService.connect(device);
                        break;
                }
            }
        }
    };

    /**
     * The image listener switches on the field state. Codes without a case, such as 0 and 34 to
     * 37, make a tap do nothing, and showLoading disables the image entirely while a connect or
     * request is pending.
     */
    private void setClickListeners() {

        deviceStateImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (state) {
                    case 31: //未开启蓝牙
                        showBluetoothDisconnectDialog();
                        break;
                    case 32: //未连接 尝试连接
                        if (bluetoothService != null) {
                            bluetoothService.connect(bluetoothAdapter.getRemoteDevice(deviceInfo.devMac));
                        }
                        break;
                    case 33: //连接失败 重新连接
                        if (bluetoothService != null) {
                            showLoading();
                            bluetoothService.connect(bluetoothAdapter.getRemoteDevice(deviceInfo.devMac));
                        }
                        break;
                    case 38: //超时
                        if (bluetoothService != null) {
                            bluetoothService.connect(bluetoothAdapter.getRemoteDevice(deviceInfo.devMac));
                            showLoading();
                        }
                        break;
                    // Codes 39 and 40 both open the model screen that matches Dsbtypeid
                    // (DryerModelActivity for 7, ElectricityModelActivity for 8) and pass the
                    // device under the key mDeviceInfo; any other device type gets an error toast,
                    // and no screen starts.
                    case 39://整机故障
                    {
                        if (deviceInfo == null) {
                            showToast("设备信息:NULL");
                            return;
                        }


                        Intent intent = new Intent();
                        int type  = deviceInfo.getDsbtypeid();
                        switch (type){
                            case 7:
                                intent.setClass(EleUsingActivity.this, DryerModelActivity.class);
                                break;
                            case 8:
                                intent.setClass(EleUsingActivity.this, ElectricityModelActivity.class);
                                break;
                            default:
                                showToast("设备类型错误!请联系管理员进行设备登记。");
                                return;
                        }

                        Bundle bundle = new Bundle();
                        bundle.putSerializable("mDeviceInfo", deviceInfo);
                        intent.putExtras(bundle);
                        startActivity(intent);
                        break;
                    }
                    case 40://模式选择
                    {
                        if (deviceInfo == null) {
                            showToast("设备信息:NULL");
                            return;
                        }


                        Intent intent = new Intent();
                        int type  = deviceInfo.getDsbtypeid();
                        switch (type){
                            case 7:
                                intent.setClass(EleUsingActivity.this, DryerModelActivity.class);
                                break;
                            case 8:
                                intent.setClass(EleUsingActivity.this, ElectricityModelActivity.class);
                                break;
                            default:
                                showToast("设备类型错误!请联系管理员进行设备登记。");
                                return;
                        }

                        Bundle bundle = new Bundle();
                        bundle.putSerializable("mDeviceInfo", deviceInfo);
                        intent.putExtras(bundle);
                        startActivity(intent);
                        break;
                    }
                    // State 42 is set when another account is using the device; a tap sends a new
                    // query if connected, or reconnects, which reaches the query through state 34.
                    case 42: //已经被其他人使用了  再次查询

                        if (bluetoothService.getState() == 3) {
                            CMDUtils.chaxueshebei(bluetoothService, true);
                        } else { //重连
                            bluetoothService.connect(bluetoothAdapter.getRemoteDevice(deviceInfo.devMac));
                            showLoading();
                        }
                        break;
                }
            }
        });

        // Acts only while the label shows the failure prompt that state 33 writes; it then opens
        // the web screen with the help page at Common.URL + "/h5/lbssb.html".
        deviceNameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (deviceNameText.getText().toString().equals("未连接到设备?")) {
                    Intent h5intent = new Intent();
                    h5intent.setClass(EleUsingActivity.this, com.lanmenix.scp50.Web.class);
                    h5intent.putExtra("h5_tag", "lbssb");
                    h5intent.putExtra("Url", Common.URL + "/h5/lbssb.html");
                    startActivity(h5intent);
                }
            }
        });
    }

    /**
     * Renders a state code, and some codes carry side effects: 34 zeroes both retry counters and
     * sends the status query, 38 hides and stops the countdown, and 39 clears selectedModel. In
     * codes 32, 33, 34, 36, 37, 39 and 40 only Dsbtypeid 7 and 8 get a new image, so other types
     * keep the previous picture. The parameter shadows the field; callers assign the field first
     * and pass it in.
     */
    private void updateStateView(int state) {

        ColorStateList redColors = getResources().getColorStateList(R.color.red);
        ColorStateList txtListColor = getResources().getColorStateList(R.color.txt_one);
        projectNameText.setTextColor(txtListColor);


        switch (state) {
            case 31: //蓝牙未开启
                connectStateText.setText("蓝牙未开启");
                deviceStateImage.setImageResource(R.mipmap.bluetooth_disconnect);
                break;
            case 32: //未连接 连接
                connectStateText.setText("未连接");
                int type  = deviceInfo.getDsbtypeid();
                switch (type){
                    case 7:
                        deviceStateImage.setImageResource(R.mipmap.dryer_unconnected);
                        break;
                    case 8:
                        deviceStateImage.setImageResource(R.mipmap.dryer_unconnected);
                        break;
                }
                break;
            case 33: //连接失败 点击重新连接
                hideLoading();
                connectStateText.setText("连接失败");
                int typex  = deviceInfo.getDsbtypeid();
                switch (typex){
                    case 7:
                        deviceStateImage.setImageResource(R.mipmap.dryer_unconnected);
                        break;
                    case 8:
                        deviceStateImage.setImageResource(R.mipmap.dryer_unconnected);
                        break;
                }
                deviceNameText.setText("未连接到设备?");
                deviceNameText.setTextColor(redColors);
                break;
            case 34: //已连接 查询设备状态
            {
                hideLoading();
                retryCount = 0;
                bondRetryCount = 0;
                deviceNameText.setText(deviceInfo.DevName);
                deviceNameText.setTextColor(txtListColor);
                connectStateText.setText("开始使用");
                int typex2  = deviceInfo.getDsbtypeid();
                switch (typex2){
                    case 7:
                        deviceStateImage.setImageResource(R.mipmap.dryer_connected);
                        break;
                    case 8:
                        deviceStateImage.setImageResource(R.mipmap.dryer_connected);
                        break;
                }
                // Each successful connection sends the status query here, which is why
                // reconnecting elsewhere in the class is enough to query the device again.
                CMDUtils.chaxueshebei(bluetoothService, true);
                break;
            }
            case 35: //使用中
            {
                hideLoading();
                int typex2  = deviceInfo.getDsbtypeid();
                switch (typex2){
                    case 7:
                        connectStateText.setText("吹风中..");
                        break;
                    case 8:
                        connectStateText.setText("充电中..");
                        break;
                }

                // animation_ele must be an animation-list drawable; otherwise the cast below
                // throws ClassCastException.
                deviceStateImage.setImageResource((R.drawable.animation_ele));
                //设置播放的资源
                AnimationDrawable animationDrawable = (AnimationDrawable) deviceStateImage.getDrawable();
                //开始动画
                animationDrawable.start();
                break;
            }
            case 36: //正在生成账单
            {
                connectStateText.setText("正在生成账单,请稍候");
                int typex2  = deviceInfo.getDsbtypeid();
                switch (typex2){
                    case 7:
                        deviceStateImage.setImageResource(R.mipmap.dryer_connected);
                        break;
                    case 8:
                        deviceStateImage.setImageResource(R.mipmap.dryer_connected);
                        break;
                }
                hideLoading();
                break;
            }

            case 37: //连接中
                connectStateText.setText("连接中");
                int type1  = deviceInfo.getDsbtypeid();
                switch (type1){
                    case 7:
                        deviceStateImage.setImageResource(R.mipmap.dryer_unconnected);
                        break;
                    case 8:
                        deviceStateImage.setImageResource(R.mipmap.dryer_unconnected);
                        break;
                }
                showLoading();
                break;
            case 38: //连接超时 重新连接
                connectStateText.setText("重新连接");
                deviceStateImage.setImageResource(R.mipmap.bluetooth_disconnect);
                washTimeView.setVisibility(View.GONE);
                washTimeView.stopTimer();
                hideLoading();
                deviceStateImage.setEnabled(true);
                break;
            case 39: //整机故障  显示 开始使用状态 可以点击进行模式选择
            {
                connectStateText.setText("开始使用");
                int type2  = deviceInfo.getDsbtypeid();
                switch (type2){
                    case 7:
                        deviceStateImage.setImageResource(R.mipmap.dryer_connected);
                        break;
                    case 8:
                        deviceStateImage.setImageResource(R.mipmap.dryer_connected);
                        break;
                }
                // With selectedModel cleared, a later idle reply (use_state 0) only shows state 40
                // and waits for a new model, and no rate request goes out.
                if (selectedModel != null) {
                    selectedModel = null;
                }
                hideLoading();
                break;
            }
            case 40: //查询为空闲  点击开始使用
            {
                connectStateText.setText("开始使用");
                int type2  = deviceInfo.getDsbtypeid();
                switch (type2){
                    case 7:
                        deviceStateImage.setImageResource(R.mipmap.dryer_connected);
                        break;
                    case 8:
                        deviceStateImage.setImageResource(R.mipmap.dryer_connected);
                        break;
                }
                hideLoading();
                break;
            }
        }


    }

    /**
     * 蓝牙指令结果获取
     */
    private final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: //手机连接状态
                    switch (msg.arg1) {
                        case 2: //连接中
                            state = 37;
                            break;
                        case 3: //已连接
                            hideLoading();
                            state = 34;
                            // Starts the 60 s idle timer on connect, and each status reply
                            // restarts it: a connect at 0 s and a reply at 5 s give a disconnect
                            // at 65 s if nothing else arrives.
                            EleUsingActivity.this.scheduleTimeout();
                            break;
                        case 4: //连接超时
                            state = 38;
                            break;
                        case 5: //连接失败
                            hideLoading();
                            retryCount++;
                            showConnectFailDialog();
                            state = 33;
                            break;
                    }
                    // For arg1 values outside 2 to 5, the previous state is rendered again.
                    updateStateView(state);
                    break;
                //蓝牙发送指令返回结果
                case 2:
                    byte[] readBuf = (byte[]) msg.obj;

                    DigitalTrans.bytesToHexString(readBuf);

                    AnalyTools.analyWaterDatas(readBuf);

                    StringBuffer sb = new StringBuffer();
                    for (int i = 0; i < readBuf.length; i++) {
                        sb.append(readBuf[i]);
                    }
                    break;

                // After the timeout disconnect the field becomes 0 with no re-render, and 0 has no
                // tap case; in that situation the "washingtimeover" event in onevetMsg reconnects.
                case 6: //检测设备连接超时
                    if (bluetoothService != null && bluetoothService.getState() == 3) {
                        bluetoothService.stop();
                        state = 0; //非被服务状态
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Request code 101 carries a chosen model, like the "model_chose" branch of onNewIntent, but
     * here only the labels and state 40 are set and no query is sent, so a rate request waits for
     * the next idle reply.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 101: //选择模式
                    WashingModelInfo model = (WashingModelInfo) data.getExtras().getSerializable("model_chose");
                    selectedModel = model;
                    if (model != null) {
                        deviceModelText.setText(selectedModel.getTypename());
                        int tmoney = 0;
                        if (selectedModel.getMoney() != null)
                            tmoney = Integer.parseInt(selectedModel.getMoney());
                        billText.setText(Common.getShowMonty(tmoney, getString(R.string.yuan1)));

                        state = 40;
                    }
                    break;
            }
        }
    }

    /**
     * 剩余使用时间
     */
    private int remainingTime = 10000;
    /**
     * Failed connections since the last success; it is raised when message 1 has arg1 5 and zeroed
     * at state 34 and in releaseResources.
     */
    private int retryCount = 0;


    /**
     * Like the other dialog helpers below, it hides the loading bar before the null check, so even
     * with tipsDialog null the image becomes tappable again.
     */
    private void showConnectFailDialog() {
        hideLoading();
        if (tipsDialog == null) return;
        tipsDialog.setTitleText(getString(R.string.tips))
                .setMessageText(getString(R.string.connect_fail))
                .setEffect(DialogAnimation.Fadein).setCancelableOnTouchOutside(false)
                .setButton2Text(getString(R.string.i_known))
                .setButton2Click(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tipsDialog.dismiss();

                    }
                }).show();
    }

    private int bondRetryCount = 0;

    /**
     * Shown after the third BOND_NONE broadcast for this device, with its own message resource.
     */
    private void showBondFailDialog() {
        hideLoading();
        if (tipsDialog == null) return;
        tipsDialog.setTitleText(getString(R.string.tips))
                .setMessageText(getString(R.string.connect_fail2))
                .setEffect(DialogAnimation.Fadein).setCancelableOnTouchOutside(false)
                .setButton2Text(getString(R.string.i_known))
                .setButton2Click(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tipsDialog.dismiss();
                    }
                }).show();
    }


    /**
     * 连接超时检测, 60秒后断开蓝牙
     */
    private void scheduleTimeout() {
        // Removing any earlier message 6 first keeps at most one timeout pending, so the 60 s
        // always count from the latest call.
        messageHandler.removeMessages(6);
        Message msg = new Message();
        msg.what = 6;
        messageHandler.sendMessageDelayed(msg, 60 * 1000);
    }


    /**
     * 显示加载阴影
     */
    private void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
        deviceStateImage.setEnabled(false);
        connectStateText.setEnabled(false);
    }

    /**
     * 隐藏加载阴影
     */
    private void hideLoading() {
        progressBar.setVisibility(View.GONE);
        deviceStateImage.setEnabled(true);
        connectStateText.setEnabled(true);
    }

    /**
     * 余额不足提示
     */
    private void showInsufficientBalanceDialog() {
        hideLoading();
        if (tipsDialog == null) return;

        if (userInfo.GroupID == 1) {
            tipsDialog.setTitleText(getString(R.string.tips))
                    .setMessageText(getString(R.string.yuebuzu_tip2))
                    .setEffect(DialogAnimation.Fadein).setCancelableOnTouchOutside(false)
                    .setButton2Text("我知道了")
                    .setButton2Click(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            tipsDialog.dismiss();

                        }
                    }).show();
            return;
        }

        if (userInfo.GroupID == 2) {
            tipsDialog.setTitleText(getString(R.string.tips))
                    .setMessageText(getString(R.string.yuebuzu_tips))
                    .setEffect(DialogAnimation.Fadein).setCancelableOnTouchOutside(false)
                    .setButton2Text("我知道了")
                    .setButton2Click(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            tipsDialog.dismiss();

                        }
                    }).show();
        }
    }

    /**
     * 该设备正在使用中
     *
     * @param remainingTime
     */
    private void showInUseDialog(int remainingTime) {
        hideLoading();
        if (tipsDialog == null) return;

        long remain = remainingTime;
        long day = remain / (1 * 24 * 60 * 60);
        long hour = (remain % (1 * 24 * 60 * 60)) / (1 * 60 * 60);
        long minute = (remain % (1 * 60 * 60)) / 60;
        long second = remain % 60;
        System.out.println();
        tipsDialog.setTitleText(getString(R.string.tips))
                .setMessageText("该设备正在使用中，请选择其他设备")
                .setEffect(DialogAnimation.Fadein).setCancelableOnTouchOutside(false).setButton1Text("取消").setButton1Click(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tipsDialog.dismiss();
                finish();
            }
        }).setButton2Text("好的").setButton2Click(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tipsDialog.dismiss();

            }
        }).show();

    }


    /**
     * Acknowledging the message also disconnects the device when connected, so the link is closed
     * at once, with no wait for the 60 s timeout.
     */
    private void showMessageDialog(String message) {
        hideLoading();
        if (tipsDialog == null) return;
        tipsDialog.setTitleText(getString(R.string.tips))
                .setMessageText(message).setEffect(DialogAnimation.Fadein).setCancelableOnTouchOutside(false)
                .setButton2Text(getString(R.string.i_known)).setButton2Click(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bluetoothService != null) {
                    if (bluetoothService.getState() == 3) {
                        bluetoothService.stop();
                    }
                }
                tipsDialog.dismiss();

            }
        }).show();
    }

    /**
     * Both the cancel and the confirm button only dismiss the dialog.
     */
    private void showDepositDialog(String message) {
        hideLoading();
        if (tipsDialog == null) return;
        tipsDialog.setTitleText(getString(R.string.tips))
                .setMessageText("设备需要交押金当前用户没交押金，确定交纳押金?")
                .setEffect(DialogAnimation.Fadein).setCancelableOnTouchOutside(false).setButton1Text("取消").setButton2Text("确定").setButton1Click(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tipsDialog.dismiss();
            }
        }).setButton2Click(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tipsDialog.dismiss();

            }
        }).show();
    }

    /**
     * 请求下发费率
     */
    private void requestDownRate(final int PrjId, final int DevId, final byte[] session, byte[] randomNumber) {
        if (!Common.isNetWorkConnected(this)) {
            hideLoading();
            Common.showNoNetworkDailog(tipsDialog, this);
            return;
        }

        long lastTime = preferences.get("LAST_DOWNROTE_TIME", 0L);
        long diffTime = System.currentTimeMillis() - lastTime;
        if (diffTime < 15 * 1000) {
            Toast.makeText(this, "切勿频繁操作，请稍后重试", Toast.LENGTH_SHORT).show();
            hideLoading();
            return;
        }

        deviceStateImage.setEnabled(false);
        postDownRate(PrjId, DevId, session, randomNumber);
    }

    private String protocolType;

    /**
     * Posts the rate request. The random number bytes are copied and sent as hex, and the MAC
     * loses its colons, so "AA:BB:CC:DD:EE:FF" is sent as "AABBCCDDEEFF". selectedModel must be
     * non-null, since its type id goes into both the signature and the form, and protocolType
     * comes from the last status reply.
     */
    private void postDownRate(final int PrjId, final int DevId, byte[] session, byte[] randomNumber) {

        //随机码复制
        byte[] rn = new byte[randomNumber.length];
        for (int i = 0; i < randomNumber.length; i++) {
            rn[i] = randomNumber[i];
        }

        //去掉MAC中的:
        String[] DevMacs = deviceInfo.devMac.split(":");
        StringBuffer DevMacBuffer = new StringBuffer();
        for (int i = 0; i < DevMacs.length; i++) {
            DevMacBuffer.append(DevMacs[i]);
        }

        // Only these six fields enter SignUtils.getSignature; the other form fields are sent
        // without being part of the signature input.
        Map<String, String> map = new HashMap<String, String>();
        map.put("AccID", userInfo.AccID + "");
        map.put("DevID", DevId + "");
        map.put("GroupID", userInfo.GroupID + "");
        map.put("PrjID", PrjId + "");
        map.put("consumeMothe", "1");
        map.put("xfMothe", selectedModel.getTypeid() + "");
        String signStr = SignUtils.getSignature(map);

        FormBody formBody = new FormBody.Builder()
                .add("PrjID", PrjId + "")
                .add("AccID", userInfo.AccID + "")
                .add("GroupID", userInfo.GroupID + "")
                .add("DevID", DevId + "")
                .add("consumeMothe", "1")
                .add("DevMac", DevMacBuffer + "")
                .add("randomNumber", DigitalTrans.bytesToHexString(rn) + "")
                .add("signature", signStr + "")
                .add("protocolType", protocolType + "")
                .add("devType", deviceInfo.DevTypeID + "")
                .add("xfMothe", selectedModel.getTypeid() + "")
                .add("accNum", AppConfig.accNum)
                .add("loginCode", userInfo.TelPhone + "," + userInfo.loginCode)
                .add("phoneSystem", "Android")
                .add("version", AppConfig.version)
                .add("secretToken", AppConfig.secretToken)
                .build();
        Request request = new Request.Builder()
                .url(Common.BASE_URL + "downRate_dryer")
                .post(formBody)
                .build();

        // OkHttp calls back on a worker thread, so every view change below is posted with
        // runOnUiThread.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                EleUsingActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideLoading();
                        deviceStateImage.setEnabled(true);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A decrypt failure turns the body into an empty string, which
                // DialogFactory.isValidResponse then judges like any other reply. An invalid reply
                // re-enables the image and leaves LAST_DOWNROTE_TIME unchanged.
                String json = response.body().string();
                try {
                    json = ResponseDecryptor.decrypt(json);
                } catch (Exception e) {
                    e.printStackTrace();
                    json = "";
                }
                if (!DialogFactory.isValidResponse(json)) {
                    EleUsingActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideLoading();
                            deviceStateImage.setEnabled(true);
                        }
                    });
                    return;
                }


                final String fJson = json;
                EleUsingActivity.this.runOnUiThread(new Runnable() {
                    public void run() {

                        try {
                            downFateEntity = new Gson().fromJson(fJson, DownFateEntity.class);
                            int code = Integer.parseInt(downFateEntity.getError_code());
                            // error_code 0 passes the server's downData to the device through
                            // CMDUtils.downFateToDev and keeps the loading bar, which
                            // xiafafeilvOnback hides. Codes 2, 4, 6 and 7 each open their own
                            // dialog or the logout flow, and codes not listed show the server
                            // message with the image re-enabled.
                            switch (code) {
                                case 0:
                                    // 读取成功 下发费率指令
                                    CMDUtils.downFateToDev(bluetoothService, downFateEntity.getData().getDownData());
                                    break;
                                case 1:
                                case 3:
                                case 5:
                                    break;
                                case 2: //押金

                                    showDepositDialog(downFateEntity.getMessage());
                                    hideLoading();
                                    break;
                                case 4: //不能使用  返回message提示
                                    showMessageDialog(downFateEntity.getMessage());
                                    hideLoading();
                                    break;
                                case 6: //余额不足
                                    showInsufficientBalanceDialog();
                                    hideLoading();
                                    break;
                                case 7: //登录超时
                                    Common.logout(EleUsingActivity.this, prefs, tipsDialog, downFateEntity.getMessage());
                                    hideLoading();
                                    break;
                                default:
                                    deviceStateImage.setEnabled(true);
                                    hideLoading();
                                    showMessageDialog(downFateEntity.getMessage());
                                    break;
                            }

                        } catch (Exception ex) {
                            // Reached when the JSON does not fit DownFateEntity or error_code is
                            // not an integer; the raw body is shown in the toast.
                            hideLoading();
                            deviceStateImage.setEnabled(true);
                            showToast("系统错误:" + fJson);
                        } finally {
                            // Saved in finally, so the 15 s throttle starts from any reply that
                            // reached parsing, success or error, but not from a network failure or
                            // an invalid body.
                            preferences.save("LAST_DOWNROTE_TIME", System.currentTimeMillis());
                        }

                    }
                });
            }
        });

    }

    /**
     * 使用失败 保存零消费记录
     */
    private void saveZeroConsume() {

        Map<String, String> map = new HashMap<String, String>();
        map.put("AccID", userInfo.AccID + "");
        map.put("ConsumeDT", downFateEntity.getData().getConsumeDT());
        map.put("PerMoney", selectedModel.getMoney() + "");
        map.put("UpMoney", "0");

        FormBody requestBody = new FormBody.Builder()
                .add("PrjID", userInfo.PrjID + "")
                .add("AccID", userInfo.AccID + "")
                .add("DevID", deviceInfo.DevID + "")
                .add("GroupID", userInfo.GroupID + "")
                .add("UpMoney", "0")
                .add("PerMoney", selectedModel.getMoney() + "")
                .add("ConsumeDT", downFateEntity.getData().getConsumeDT())
                .add("devType", deviceInfo.Dsbtypeid + "")
                .add("loginCode", userInfo.TelPhone + "," + userInfo.loginCode)
                .add("phoneSystem", "Android")
                .add("version", AppConfig.version)
                .add("signature", SignUtils.getSignature(map))
                .add("secretToken", AppConfig.secretToken)
                .build();

        Request request = new Request.Builder()
                .url(Common.BASE_URL + "savexf")
                .post(requestBody)
                .build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (selectedModel != null) {
                    selectedModel = null;
                }

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (selectedModel != null) {
                    selectedModel = null;
                }
                response.close();
            }
        });

    }

    /**
     * 刷新余额
     */
    private void refreshAccountInfo(final UserInfo userInfo) {
        if (Common.isNetWorkConnected(this)) {
            String loginTags = "0";
            if (userInfo.GroupID == 1) {
                loginTags = "1";
            }


            FormBody formBody = new FormBody.Builder()
                    .add("PrjID", userInfo.PrjID + "")
                    .add("WXID", "0")
                    .add("TelPhone", userInfo.TelPhone + "")
                    .add("loginCode", userInfo.TelPhone + "," + userInfo.loginCode)
                    .add("phoneSystem", "Android")
                    .add("version", AppConfig.version)
                    .add("secretToken", AppConfig.secretToken)
                    .add("isOpUser", loginTags)
                    .build();

            Request request = new Request.Builder()
                    .url(Common.BASE_URL + "accountInfo")
                    .post(formBody)
                    .build();
            httpClient.newCall(request).enqueue(new Callback() {

                @Override
                public void onResponse(Call call, final Response response) throws IOException {
                    final String responseText = response.body().string();
                    EleUsingActivity.this.runOnUiThread(new Runnable() {
                        public void run() {

                            // Validity check and Gson parsing run on the UI thread; an invalid
                            // body is dropped with no message.
                            if (!DialogFactory.isValidResponse(responseText)) return;


                            PublicGetData publicGetData = new Gson().fromJson(responseText, PublicGetData.class);

                            if (publicGetData.error_code.equals("0")) {
                                UserInfo u = new Gson().fromJson(publicGetData.data, UserInfo.class);
                                u.loginCode = userInfo.loginCode;
                                if (u != null) {
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putString("user_phone_num", u.TelPhone + "");
                                    editor.putString("user_info", new Gson().toJson(u));
                                    editor.putInt("is_user", u.GroupID);
                                    editor.commit();
                                    try {
                                        remainText.setText(Common.getShowMonty(u.AccMoney + u.GivenAccMoney, getString(R.string.yuan1)));
                                        EleUsingActivity.this.userInfo = Common.getUserInfo(prefs);
                                    }catch (Exception e){

                                    }

                                }
                            }
                        }
                    });
                }

                @Override
                public void onFailure(Call call, IOException e) {
                }
            });
        }
    }

    /**
     * 使用成功 保存消费记录
     */
    private void saveConsume() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("AccID", userInfo.AccID + "");
        map.put("ConsumeDT", downFateEntity.getData().getConsumeDT());
        map.put("PerMoney", selectedModel.getMoney() + "");
        map.put("UpMoney", selectedModel.getMoney());

        FormBody requestBody = new FormBody.Builder()
                .add("PrjID", userInfo.PrjID + "")
                .add("AccID", userInfo.AccID + "")
                .add("DevID", deviceInfo.DevID + "")
                .add("GroupID", userInfo.GroupID + "")
                .add("UpMoney", selectedModel.getMoney() + "")
                .add("PerMoney", selectedModel.getMoney() + "")
                .add("ConsumeDT", downFateEntity.getData().getConsumeDT())
                .add("devType", deviceInfo.Dsbtypeid + "")
                .add("loginCode", userInfo.TelPhone + "," + userInfo.loginCode)
                .add("phoneSystem", "Android")
                .add("version", AppConfig.version)
                .add("signature", SignUtils.getSignature(map))
                .add("secretToken", AppConfig.secretToken)
                .build();

        Request request = new Request.Builder()
                .url(Common.BASE_URL + "savexf")
                .post(requestBody)
                .build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (selectedModel != null) {
                    selectedModel = null;
                }
                response.close();
            }

            @Override
            public void onFailure(Call call, IOException e) {
            }
        });

    }


    /**
     * 根据MAC 获取订单情况
     */
    private void fetchOrderByMac() {
        FormBody formBody = new FormBody.Builder()
                .add("DevMac", deviceInfo.devMac + "")
                .add("PrjID", deviceInfo.PrjID + "")
                .add("loginCode", userInfo.TelPhone + "," + userInfo.loginCode)
                .add("phoneSystem", "Android")
                .add("version", AppConfig.version)
                .add("secretToken", AppConfig.secretToken)
                .build();

        Request request = new Request.Builder()
                .url(Common.BASE_URL + "getOrderByMac")
                .post(formBody)
                .build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                final String responseText = response.body().string();
                EleUsingActivity.this.runOnUiThread(new Runnable() {
                    public void run() {

                        if (!DialogFactory.isValidResponse(responseText)) return;

                        WashingPerMonneyResult consumeResult = new Gson().fromJson(responseText, WashingPerMonneyResult.class);

                        if (consumeResult.getError_code().equals("0")) {
                            WashingPerMonneyBean consumeInfo = consumeResult.getData();
                            if (consumeInfo != null) {
                                deviceModelText.setText(consumeInfo.getTypename());
                                modelName = consumeInfo.getTypename();
                                // PerMoney must be an integer string, as with the model prices
                                // elsewhere; anything else throws NumberFormatException here on
                                // the UI thread.
                                billText.setText(Common.getShowMonty(Integer.parseInt(consumeInfo.getPerMoney()), getString(R.string.yuan1)));
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Copied from the latest status reply; mSession and mRandomNumber are passed to
     * requestDownRate, and mPrjID is checked against the user's projects.
     */
    private int mDevMun;
    private int mSubUseState;
    private int mDeviceState;
    private int mRunAccID;

    private byte[] mSession;
    private byte[] mRandomNumber;

    private int mPrjID;

    /**
     * When online, it keeps the time text, money string and account id for fanhuicunchuOnback and
     * answers the device through CMDUtils.fanhuicunchu with the same values; an IOException is
     * only printed.
     */
    @Override
    public void caijishujuOnback(boolean isOnLine, String timeText, int perMoney, int modelID, int AccID, String devMac, int PrjID, String perMoneyStr, String protocol, String dqGate, String cookie) {
        if (isOnLine) {
            try {
                this.timeText = timeText;
                this.deductMoney = perMoneyStr;
                this.recordAccId = AccID;
                CMDUtils.fanhuicunchu(bluetoothService, true, timeText, perMoney, modelID, AccID, PrjID);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Hides loading in both branches. On success the model is still set, so its times, name and
     * price are read before saveConsume, whose response clears selectedModel; the countdown starts
     * from the times value, and the balance is refreshed from the server. On failure it shows the
     * failure dialog, saves a zero record and disconnects if connected.
     */
    @Override
    public void xiafafeilvOnback(boolean isSuccess) {
        hideLoading();
        if (isSuccess) {
            state = 35;
            updateStateView(state);
            // A times value such as "1800" is parsed and passed to the countdown as 1800; a
            // non-integer throws NumberFormatException.
            remainingTime = Integer.parseInt(selectedModel.getTimes());
            washTimeView.setTime(remainingTime);
            mRunAccID = userInfo.AccID;
            modelName = selectedModel.getTypename();
            int tmoney = 0;
            tmoney = Integer.parseInt(selectedModel.getMoney());
            billText.setText(Common.getShowMonty(tmoney, getString(R.string.yuan1)));
            saveConsume();
            refreshAccountInfo(userInfo);
        } else {
            showUseFailedDialog();
            saveZeroConsume();
            if (bluetoothService.getState() == 3) {
                bluetoothService.stop();
            }
        }
    }


    @Override
    public void jieshufeilvOnback(boolean isSuccess, int perMoney) {

    }

    /**
     * When online, if the returned record belongs to this user and the user is GroupID 2, it opens
     * EleConsumeActivity with the stored time, money and model name and finishes. finish() does
     * not end the method, so state 39 is still set and rendered in every online case.
     */
    @Override
    public void fanhuicunchuOnback(boolean isOnLine) {

        //成功返回
        if (isOnLine) {
            if (recordAccId == userInfo.AccID) {
                //本人使用时 跳转到消费结果界面
                if (userInfo.GroupID == 2) {
                    Intent intent = new Intent();
                    intent.setClass(this, EleConsumeActivity.class);
                    intent.putExtra("time", timeText);
                    intent.putExtra("ykmonney", deductMoney);
                    intent.putExtra("modelString", modelName + "");
                    startActivity(intent);
                    finish();
                }
            }

            state = 39;
            updateStateView(state);

        }
    }

    /**
     * A successful stop leads to CMDUtils.caijishuju; otherwise the status query is sent again.
     */
    @Override
    public void stopDeal(boolean isSuccess) {
        if (isSuccess) {
            CMDUtils.caijishuju(bluetoothService, true);
        } else {
            CMDUtils.chaxueshebei(bluetoothService, true);
        }
    }

    /**
     * Handles the status reply. It restarts the 60 s timeout, stores the reply in the m-fields and
     * stateKey (subUseState 1 with deviceState 0 gives "1&0"), and keeps protocolType for the rate
     * request. It then checks project rights by group, checks the device type and acts on
     * use_state. An offline reply only adds a toast, and the checks still run.
     */
    @Override
    public void chaxueNewshebeiOnback(boolean isOnLine, int use_state, int DevID, int prjId,
                                      int AccID, byte[] sessionKey, byte[] randomNumber,
                                      int subUseState, int deviceState, int devMun, int remain_time, String protocol) {

        scheduleTimeout();

        mDevMun = devMun;
        mSubUseState = subUseState;
        mDeviceState = deviceState;
        mRunAccID = AccID;
        mPrjID = prjId;
        mSession = sessionKey;
        mRandomNumber = randomNumber;
        stateKey = subUseState + "&" + deviceState;
        protocolType = protocol;

        if (!isOnLine) {
            Toast.makeText(EleUsingActivity.this, "查询设备失败,请稍后重试", Toast.LENGTH_SHORT).show();
        }

        // GroupID 2 users may only use a device whose project id is nonzero and equal to their own
        // PrjID; either failure disconnects and shows a dialog before anything else runs.
        if (userInfo.GroupID == 2) {
            if (mPrjID == 0) {//设备项目信息已清除
                if (bluetoothService.getState() == 3) {//断开蓝牙
                    bluetoothService.stop();
                }
                showContactAdminDialog();
                return;
            }

            if (userInfo.PrjID != mPrjID) { //项目不一致 需要重新绑定设备
                if (bluetoothService.getState() == 3) {//断开蓝牙
                    bluetoothService.stop();
                }
                showRebindDialog();
                return;
            }
        } else if (userInfo.GroupID == 1) {
            // For GroupID 1, the list from loadProjectList decides when it is present, compared as
            // strings: prjId 12 passes if "12" is in the list. Before the list arrives, the
            // device's project must equal the user's PrjID. Other groups skip both checks.
            if (projectIds != null && !projectIds.isEmpty()) {
                if (!projectIds.contains(prjId + "")) {
                    if (bluetoothService.getState() == 3) {//断开蓝牙
                        bluetoothService.stop();
                    }
                    showNoPermissionDialog();
                    return;
                }
            } else {
                if (mPrjID != userInfo.PrjID) {//没有权限控制本项目的
                    if (bluetoothService.getState() == 3) {//断开蓝牙
                        bluetoothService.stop();
                    }
                    showNoPermissionDialog();
                    return;
                }
            }
        }

        // 子状态不是3或4时 只处理吹风机和充电设备
        if (subUseState != 3 && subUseState != 4) {
            int dsbTypeId = deviceInfo.Dsbtypeid;
            if (dsbTypeId != 7 && dsbTypeId != 8) {
                showToast("设备类型错误!请联系管理员进行设备登记。");
                return;
            }
        }

        switch (use_state) {
            // Idle: shows state 40, and only when a model is already chosen does it request a rate
            // with the reply's project, session and random number; without a model the user taps
            // the image to pick one.
            case 0: //空闲可以使用

                state = 40;
                updateStateView(state);

                if (selectedModel != null) {

                    state = 40;

                    showLoading();
                    requestDownRate(mPrjID, deviceInfo.DevID, mSession, mRandomNumber);
                }

                break;
            case 1: //在本用户使用 开始倒计时
                // In use by this account, the countdown takes remain_time and the order is
                // fetched. In use by another account, it shows the busy dialog and sets 42 without
                // a re-render, so a tap sends a new query.
                if (userInfo.AccID == AccID) {
                    remainingTime = remain_time;
                    washTimeView.setTime(remainingTime); //倒计时

                    state = 35;
                    updateStateView(state);
                    fetchOrderByMac();
                } else {
                    showInUseDialog(remain_time);
                    state = 42;
                }
                break;
            case 2: //正在使用中
                showInUseDialog(remain_time);
                break;
            // Billing: fetches the order, shows state 36 and sends CMDUtils.caijishuju to the
            // device.
            case 3: //生成账单 采集数据
                fetchOrderByMac();
                state = 36;
                updateStateView(state);
                CMDUtils.caijishuju(bluetoothService, true);
                break;
            default:
                break;
        }


    }

    /**
     * Shown when xiafafeilvOnback reports a failed rate download; its button only closes the
     * dialog.
     */
    private void showUseFailedDialog() {
        hideLoading();
        if (tipsDialog == null) return;
        tipsDialog.setTitleText(getString(R.string.tips))
                .setMessageText("对不起,使用设备失败.请尝试其他设备!")
                .setEffect(DialogAnimation.Fadein).setCancelableOnTouchOutside(false)
                .setButton2Text(getString(R.string.i_known))
                .setButton2Click(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tipsDialog.dismiss();

                    }
                }).show();
    }

    /**
     * 弹出洗衣机不一致, 需要重新绑定窗口
     */
    private void showRebindDialog() {
        // This and the two dialogs below are reached from chaxueNewshebeiOnback after it has
        // already disconnected, and their button only dismisses.
        hideLoading();
        if (tipsDialog == null) return;
        tipsDialog.setTitleText(getString(R.string.tips))
                .setMessageText("洗衣机信息已修改,请重新绑定")
                .setEffect(DialogAnimation.Fadein).setCancelableOnTouchOutside(false)
                .setButton2Text(getString(R.string.i_known))
                .setButton2Click(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tipsDialog.dismiss();

                    }
                }).show();
    }

    private void showContactAdminDialog() {
        hideLoading();
        if (tipsDialog == null) return;
        tipsDialog.setTitleText(getString(R.string.tips))
                .setMessageText("该设备信息已修改,请联系管理员")
                .setEffect(DialogAnimation.Fadein).setCancelableOnTouchOutside(false)
                .setButton2Text(getString(R.string.i_known))
                .setButton2Click(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tipsDialog.dismiss();

                    }
                }).show();
    }

    private void showNoPermissionDialog() {
        hideLoading();
        if (tipsDialog == null) return;
        tipsDialog.setTitleText(getString(R.string.tips))
                .setMessageText("对不起,您无权限操作此设备!")
                .setEffect(DialogAnimation.Fadein).setCancelableOnTouchOutside(false)
                .setButton2Text(getString(R.string.i_known))
                .setButton2Click(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tipsDialog.dismiss();

                    }
                }).show();
    }

    /**
     * Assigned on an OkHttp worker thread in loadProjectList and read by the status callback; the
     * whole list is built first and then assigned in one step, so a reader never sees a partly
     * filled list.
     */
    private volatile List<String> projectIds;

    /**
     * Loads the project ids this account may operate. On error_code "0" the ids become strings and
     * "1" is appended, so projects 12 and 15 give ["12", "15", "1"]. Any other outcome leaves
     * projectIds as it was.
     */
    private void loadProjectList() {
        FormBody formBody = new FormBody.Builder()
                .add("OPID", userInfo.AccID + "")
                .add("loginCode", userInfo.TelPhone + "," + userInfo.loginCode)
                .add("phoneSystem", "Android")
                .add("version", AppConfig.version)
                .add("secretToken", AppConfig.secretToken)
                .build();

        Request request = new Request.Builder()
                .url(Common.BASE_URL + "prjlist")
                .post(formBody)
                .build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                String responseText = response.body().string();
                if (!DialogFactory.isValidResponse(responseText)) return;
                PrjIDItemEntity publicPrjList = new Gson().fromJson(responseText, PrjIDItemEntity.class);
                if (publicPrjList != null) {
                    if (publicPrjList.getError_code().equals("0")) {
                        List<String> ids = new ArrayList<>();
                        List<PrjIDItem> tems = publicPrjList.getData();
                        if (tems != null && tems.size() > 0) {
                            for (int i = 0; i < tems.size(); i++) {
                                PrjIDItem t = tems.get(i);
                                ids.add(t.getPrjID() + "");
                            }
                        }
                        // Appended on every successful load, so a loaded list is never empty, and
                        // the GroupID 1 check then uses the list rather than the PrjID comparison.
                        ids.add("1");
                        projectIds = ids;
                    }
                }
            }
        });
    }

    @Override
    public void startDeal(boolean isOnLine) {

    }
}

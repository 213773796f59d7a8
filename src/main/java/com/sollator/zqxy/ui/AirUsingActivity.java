/*
 * Drives the screen for one Bluetooth device, named by the DeviceInfo extra: it connects to the
 * device's MAC and keeps an integer connectState that both the image click handler and
 * updateUiState switch on. Bluetooth input arrives three ways: system broadcasts for adapter and
 * bond changes, BluetoothService messages to messageHandler, and the WaterCodeListener callbacks
 * registered through AnalyTools. A device reply carrying a project id is checked against the
 * user's projects, then a rate is requested over OkHttp and the returned data is handed to
 * CMDUtils.dealStart. Network callbacks switch back with runOnUiThread before touching views, and
 * a five-minute idle message drops the link after the last connect or device reply.
 */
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
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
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
import com.sollator.zqxy.databean.CardPackageResult;
import com.sollator.zqxy.databean.DeviceInfo;
import com.sollator.zqxy.databean.PrjIDItem;
import com.sollator.zqxy.databean.PrjIDItemEntity;
import com.sollator.zqxy.databean.UserInfo;
import com.sollator.zqxy.response.AirCardCountEntity;
import com.sollator.zqxy.response.DownFateEntity;
import com.sollator.zqxy.utils.DialogFactory;
import com.sollator.zqxy.utils.ResponseDecryptor;
import com.sollator.zqxy.utils.SignUtils;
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
import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Implements WaterCodeListener so that the device callbacks at the end of the class can move
 * connectState forward. Each of those callbacks sends the next CMDUtils command or starts a server
 * request.
 */
public class AirUsingActivity extends BaseActivity implements WaterCodeListener {

    /**
     * Each view field is looked up in initViews, which both onCreate and onNewIntent call. Any
     * method that touches views therefore needs initViews to have run first.
     */
    LinearLayout cardLayoutOne;
    LinearLayout cardLayoutTwo;
    Button buyCardButton;
    TextView cardTimeText;
    TextView deviceNameText;
    TextView projectNameText;
    TextView connectStateText;
    ImageView deviceStateImage;
    ProgressBar progressBar;

    /**
     * Opened in onCreate. Passed to Common.getUserInfo, and later to Common.logout when the rate
     * response returns error code 7.
     */
    private SharedPreferences adminPrefs;
    /**
     * Loaded once in onCreate and never reloaded in onNewIntent. Its AccID, PrjID, GroupID,
     * TelPhone and loginCode feed every request and the ownership check.
     */
    private UserInfo userInfo3;
    /**
     * Replaced on every onNewIntent. Every connect call resolves its devMac through
     * bluetoothAdapter.getRemoteDevice.
     */
    private DeviceInfo deviceInfo;

    private BluetoothAdapter bluetoothAdapter;
    /**
     * Holds one of the codes 31 to 42, and is always assigned before updateUiState is called with
     * it. It starts at 0, which the click switch does not handle, so taps do nothing until the
     * first state is assigned.
     */
    private int connectState = 0;
    /**
     * Set from BluetoothService.sharedManager() in initBluetooth. The null checks guard clicks and
     * timeouts that could arrive before that call.
     */
    private BluetoothService bluetoothService = null;

    /**
     * Stays 0 unless initDeviceType assigns an animation. State 35 plays it only when it is
     * non-zero, and otherwise shows a static image.
     */
    private int animationRes = 0;
    private int normalImageRes;
    private int connectedImageRes;

    /**
     * Set to 1 just before a tap sends CMDUtils.chaxueshebei. Reset to 0 by initConnection,
     * onNewIntent and showDeviceError.
     */
    private int needQueryFlag = 0;

    /**
     * Both counters are zeroed on a successful connect (state 34) and in resetConnection. Only
     * bondRetryCount is incremented, when a bond attempt ends in BOND_NONE.
     */
    private int retryCount = 0;
    private int bondRetryCount = 0;

    /**
     * Filled by initDeviceType and used as the title text. A Dsbtypeid with no matching case keeps
     * the previous value, which starts as an empty string.
     */
    String deviceTypeName = "";

    /**
     * Registered in initViews for adapter-state and bond-state changes, and unregistered in
     * onDestroy.
     */
    private BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // The default of 0 matches no case, so an intent that lacks the extra changes
                // nothing.
                int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                switch (blueState) {
                    case BluetoothAdapter.STATE_TURNING_ON:
                        break;
                    case BluetoothAdapter.STATE_ON:
                        // tipsDialog is nulled in onDestroy, so the null check stops a late
                        // broadcast from touching a dialog that is gone.
                        if (tipsDialog != null && tipsDialog.isShowing()) {
                            tipsDialog.dismiss();
                        }
                        // Turning the adapter on does not reconnect. State 32 only shows 未连接, and
                        // the user's tap on the image starts the connect.
                        connectState = 32;
                        updateUiState(connectState);
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        showBluetoothDisconnectDialog();
                        try {
                            // stop is called only when getState returns 3. The empty catch means a
                            // throw from getState or stop still lets the state fall to 31 and
                            // redraw.
                            if ((bluetoothService != null) && (bluetoothService.getState() == 3)) {
                                bluetoothService.stop();
                            }
                        } catch (Exception e) {
                        }
                        connectState = 31;
                        updateUiState(connectState);
                        break;
                }
            } else if (intent.getAction().equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Bond events for other devices are dropped. The MAC comparison ignores letter
                // case, so stored MACs in either case match.
                if (device == null || deviceInfo == null || !device.getAddress().equalsIgnoreCase(deviceInfo.devMac)) {
                    return;
                }
                switch (device.getBondState()) {
                    case BluetoothDevice.BOND_BONDING:
                        Log.e("AirUsingActivity", "BOND_BONDING");
                        break;
                    case BluetoothDevice.BOND_BONDED:
                        Log.e("AirUsingActivity", "BOND_BONDED");
                        // Once bonding completes, the connect is started on the same
                        // BluetoothDevice that the broadcast carried.
                        bluetoothService.connect(device);
                        break;
                    case BluetoothDevice.BOND_NONE:
                        // A bond that ends in BOND_NONE counts as one more failure and shows the
                        // connect-fail dialog. Its state is 33, the same as a plain connect
                        // failure.
                        bondRetryCount++;
                        showConnectFailDialog();
                        connectState = 33;
                        updateUiState(connectState);
                        break;
                }
            }
        }
    };

    /**
     * Built with the no-argument Handler constructor while the activity is being constructed on
     * the main thread, so handleMessage runs there. BluetoothService posts to it through
     * setHandlerContext in initBluetooth.
     */
    private final Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Handles what 1 (link state in arg1), what 2 (raw bytes read from the device) and
            // what 6 (the idle timeout posted by startTimeout). Any other what is ignored.
            switch (msg.what) {
                // connection state change
                case 1:
                    // arg1 maps as follows: 3 to state 34, 2 to 37, 4 to 38, and 5 to 33 with a
                    // toast. Any other arg1 leaves connectState unchanged, but the call below
                    // still redraws that state.
                    switch (msg.arg1) {
                        case 3:
                            connectState = 34;
                            hideLoading();
                            // The idle timer starts as soon as the link is up. Each later device
                            // reply restarts it through chaxueNewshebeiOnback.
                            startTimeout();
                            break;
                        case 2:
                            connectState = 37;
                            break;
                        case 4:
                            connectState = 38;
                            break;
                        case 5:
                            showToast("连接失败,请稍后再试!");
                            connectState = 33;
                            break;
                    }
                    updateUiState(connectState);
                    break;
                // data read from the device
                case 2:
                    // Every read from the device is passed to AnalyTools.analyWaterDatas. Parsed
                    // results come back through the WaterCodeListener methods of this class.
                    byte[] readBuf = (byte[]) msg.obj;
                    DigitalTrans.bytesToHexString(readBuf);
                    AnalyTools.analyWaterDatas(readBuf);
                    StringBuffer buffer = new StringBuffer();
                    for (int i = 0; i < readBuf.length; i++) {
                        buffer.append(readBuf[i]);
                    }
                    break;
                // idle timeout
                case 6:
                    // When the timer fires on a link whose state is no longer 3, nothing happens
                    // and the state is left as it was.
                    if ((bluetoothService != null) && (bluetoothService.getState() == 3)) {
                        bluetoothService.stop();
                        connectState = 38;
                        updateUiState(connectState);
                    }
                    break;
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_air_using);
        // Order matters here. initViews must bind the views and create the adapter and service
        // before initDeviceType and initConnection use them.
        adminPrefs = getSharedPreferences("adminInfo", Context.MODE_PRIVATE);
        userInfo3 = Common.getUserInfo(adminPrefs);
        // The launching intent must carry extras holding a Serializable DeviceInfo under
        // "DeviceInfo". Without them, getExtras or the cast fails here.
        deviceInfo = (DeviceInfo) getIntent().getExtras().getSerializable("DeviceInfo");

        initViews();
        initDeviceType();
        initConnection();
        setListeners();

        // Paired with the unregister call in onDestroy. Until this runs, eventMsg cannot receive
        // the bind and card-package strings.
        EventBus.getDefault().register(this);

        // GroupID 1 never sees card layouts and skips the card-package request. Every other group
        // fetches it.
        if (userInfo3.GroupID == 1) {
            cardLayoutOne.setVisibility(View.GONE);
            cardLayoutTwo.setVisibility(View.GONE);
        } else {
            fetchCardPackage();
        }
    }

    /**
     * Reuses this instance for another device. It rebinds views, recomputes the device type and
     * connects to the new devMac. Unlike onCreate it does not call initConnection, so the project
     * list is not requested again. When the adapter is on, the connect is posted 400 ms later
     * instead of being made at once.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        deviceInfo = (DeviceInfo) intent.getExtras().getSerializable("DeviceInfo");
        initViews();
        initDeviceType();
        setListeners();
        // This matches the disabled-adapter branch of initConnection: state 31 and the Bluetooth
        // dialog, with no connect attempt.
        if (!bluetoothAdapter.isEnabled()) {
            connectState = 31;
            updateUiState(connectState);
            showBluetoothDisconnectDialog();
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    bluetoothService.connect(bluetoothAdapter.getRemoteDevice(deviceInfo.devMac));
                }
            }, 400);
        }
        needQueryFlag = 0;
    }

    /**
     * Chooses the idle image, the connected image, the animation and the title from Dsbtypeid. It
     * then resets the status text and fills in the project name and the four location names joined
     * with "-". It does nothing if deviceInfo is null.
     */
    private void initDeviceType() {
        if (deviceInfo != null) {
            switch (deviceInfo.Dsbtypeid) {
                case 4:
                    normalImageRes = R.mipmap.start_brathe_normal;
                    connectedImageRes = R.mipmap.start_brathe_select;
                    animationRes = R.drawable.animation_brathe;
                    deviceTypeName = "洗澡";
                    break;
                case 5:
                    normalImageRes = R.mipmap.start_water_normal;
                    connectedImageRes = R.mipmap.start_water_select;
                    animationRes = R.drawable.animation_water;
                    deviceTypeName = "饮水";
                    break;
                // Types 7 and 8 assign no animationRes. State 35 then relies on whatever value
                // animationRes already holds.
                case 7:
                    normalImageRes = R.mipmap.dryer_unconnected;
                    connectedImageRes = R.mipmap.dryer_unconnected;
                    deviceTypeName = "吹风机";
                    break;
                case 8:
                    normalImageRes = R.mipmap.dryer_unconnected;
                    connectedImageRes = R.mipmap.dryer_unconnected;
                    deviceTypeName = "充电器";
                    break;
                case 9:
                    normalImageRes = R.mipmap.air_unconnected;
                    connectedImageRes = R.mipmap.air_unconnected;
                    animationRes = R.drawable.animation_air;
                    deviceTypeName = "空调";
                    break;
                // Type 255 zeroes all three resource ids, so state 35 falls back to the
                // dryer_connected image.
                case 255:
                    normalImageRes = 0;
                    connectedImageRes = 0;
                    animationRes = 0;
                    deviceTypeName = "设备";
                    break;
            }
            initTitleBar(deviceTypeName);
            deviceStateImage.setImageResource(normalImageRes);
            connectStateText.setText("未连接");
            projectNameText.setText(deviceInfo.PrjName);
            deviceNameText.setText(deviceInfo.QUName + "-" + deviceInfo.LDName + "-" + deviceInfo.LCName + "-" + deviceInfo.FJName);
        }
    }

    /**
     * Only the exact strings "bind_new_decive" and "cardPackage_scuess" do anything. The first
     * drops the link and zeroes the counters but does not reconnect. The second refreshes the card
     * count.
     */
    @Subscribe
    public void eventMsg(String value) {
        if (value.equals("bind_new_decive")) {
            resetConnection();
        } else if (value.equals("cardPackage_scuess")) {
            fetchNeedCards();
        }
    }

    /**
     * Teardown runs in this order: stop broadcasts, cancel the idle timer, and stop the link only
     * when getState returns 3. Nulling tipsDialog afterwards makes every dialog helper return
     * early for callbacks that arrive late.
     */
    @Override
    protected void onDestroy() {
        unregisterReceiver(bluetoothStateReceiver);
        // Removing the pending what-6 message keeps the timeout from running against a destroyed
        // activity.
        messageHandler.removeMessages(6);
        if ((bluetoothService != null) && (bluetoothService.getState() == 3)) {
            bluetoothService.stop();
        }
        super.onDestroy();
        tipsDialog = null;
        EventBus.getDefault().unregister(this);
    }

    /**
     * Also sets up Bluetooth, registers the broadcast receiver and hooks this activity into
     * AnalyTools. All of these are redone each time initViews runs.
     */
    private void initViews() {
        cardLayoutOne = (LinearLayout) findViewById(R.id.air_card_layout_1);
        cardLayoutTwo = (LinearLayout) findViewById(R.id.air_card_layout_2);
        buyCardButton = (Button) findViewById(R.id.air_card_buy);
        cardTimeText = (TextView) findViewById(R.id.air_card_time);
        deviceNameText = (TextView) findViewById(R.id.device_name_txt);
        projectNameText = (TextView) findViewById(R.id.project_name_txt);
        deviceStateImage = (ImageView) findViewById(R.id.device_state_img);
        progressBar = (ProgressBar) findViewById(R.id.progressbar);
        connectStateText = (TextView) findViewById(R.id.device_connect_state_txt);
        initBluetooth();
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        registerReceiver(bluetoothStateReceiver, filter);//设置 广播
        // Registers this activity with AnalyTools, so parsed device data reaches the callbacks at
        // the end of the class.
        AnalyTools.setWaterCodeLisnter(this);
    }

    /**
     * setHandlerContext must run before any connect, because the service reports link changes to
     * messageHandler.
     */
    private void initBluetooth() {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        bluetoothService = BluetoothService.sharedManager();
        bluetoothService.setHandlerContext(messageHandler);
    }

    /**
     * When the adapter is off it only shows state 31 and a dialog. The connect is left to the
     * receiver's STATE_ON branch together with a user tap.
     */
    private void initConnection() {
        if (!bluetoothAdapter.isEnabled()) {
            connectState = 31;
            updateUiState(connectState);
            showBluetoothDisconnectDialog();
        } else {
            bluetoothService.connect(bluetoothAdapter.getRemoteDevice(deviceInfo.devMac));
        }
        needQueryFlag = 0;

        // Fills allowedPrjIds in the background. Until the reply lands, GroupID 1 ownership checks
        // compare against userInfo3.PrjID instead.
        fetchProjectList();
    }

    /**
     * Cancels the idle timer and stops a link whose state is 3, but it does not change
     * connectState or the UI.
     */
    private void resetConnection() {
        messageHandler.removeMessages(6);
        if ((bluetoothService != null) && (bluetoothService.getState() == 3)) {
            bluetoothService.stop();
        }
        retryCount = 0;
        bondRetryCount = 0;
    }

    private void setListeners() {
        deviceStateImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // States 35, 37 and 41 have no case here, so taps during a running use, a connect
                // or a pairing do nothing. States 33, 34, 38 and 42 show the spinner and
                // reconnect.
                switch (connectState) {
                    case 31:
                        showBluetoothDisconnectDialog();
                        break;
                    case 32:
                        if (bluetoothService != null) {
                            bluetoothService.connect(bluetoothAdapter.getRemoteDevice(deviceInfo.devMac));
                        }
                        break;
                    case 33:
                        if (bluetoothService != null) {
                            showLoading();
                            bluetoothService.connect(bluetoothAdapter.getRemoteDevice(deviceInfo.devMac));
                        }
                        break;
                    case 34:
                        if (bluetoothService != null) {
                            showLoading();
                            bluetoothService.connect(bluetoothAdapter.getRemoteDevice(deviceInfo.devMac));
                        }
                        break;
                    case 42:
                        if (bluetoothService != null) {
                            bluetoothService.connect(bluetoothAdapter.getRemoteDevice(deviceInfo.devMac));
                            showLoading();
                        }
                        break;
                    case 38:
                        if (bluetoothService != null) {
                            bluetoothService.connect(bluetoothAdapter.getRemoteDevice(deviceInfo.devMac));
                            showLoading();
                        }
                        break;
                    // A tap in state 40 sends chaxueshebei on the current link without
                    // reconnecting, and the spinner shows until a later state or dialog hides it.
                    case 40:
                        needQueryFlag = 1;
                        CMDUtils.chaxueshebei(bluetoothService, true);
                        showLoading();
                        break;
                    // Disabling the image stops repeated taps. hideLoading, state 38 or state 39
                    // re-enables it.
                    case 36:
                        CMDUtils.caijishuju(bluetoothService, true);
                        deviceStateImage.setEnabled(false);
                        break;
                    case 39:
                        if (bluetoothService != null) {
                            // With the link still at state 3, a tap sends chaxueshebei again.
                            // Otherwise it reconnects first.
                            if (bluetoothService.getState() == 3) {
                                needQueryFlag = 1;
                                CMDUtils.chaxueshebei(bluetoothService, true);
                            } else {
                                bluetoothService.connect(bluetoothAdapter.getRemoteDevice(deviceInfo.devMac));
                                showLoading();
                            }
                        }
                        break;
                }
            }
        });

        buyCardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    /**
     * Writes the status text and image for a state. Some states also toggle the spinner, and state
     * 34 resets the retry counters and sends chaxueshebei. A state with no case only resets the
     * project-name colour.
     */
    private void updateUiState(int state) {
        getResources().getColorStateList(R.color.red);
        ColorStateList textColor = getResources().getColorStateList(R.color.txt_one);
        projectNameText.setTextColor(textColor);
        switch (state) {
            //蓝牙关闭
            case 31:
                connectStateText.setText("蓝牙未开启");
                deviceStateImage.setImageResource(R.mipmap.bluetooth_disconnect);
                break;
            //未连接
            case 32:
                connectStateText.setText("未连接");
                deviceStateImage.setImageResource(normalImageRes);
                break;
            //连接失败
            case 33:
                hideLoading();
                connectStateText.setText("连接失败");
                deviceStateImage.setImageResource(normalImageRes);
                break;
            //连接成功
            case 34:
                // Every successful connect is followed at once by a chaxueshebei command. The
                // reply to that command drives the ownership and rate steps.
                retryCount = 0;
                bondRetryCount = 0;
                hideLoading();
                CMDUtils.chaxueshebei(bluetoothService, true);
                connectStateText.setText("连接成功");
                deviceStateImage.setImageResource(connectedImageRes);
                break;
            case 35:
                connectStateText.setText("空调已开启");
                // The cast only works if animationRes names an animation-list drawable, since
                // getDrawable must return an AnimationDrawable.
                if (animationRes != 0) {
                    deviceStateImage.setImageResource(animationRes);
                    AnimationDrawable animation = (AnimationDrawable) deviceStateImage.getDrawable();
                    animation.start();
                } else {
                    deviceStateImage.setImageResource(R.mipmap.dryer_connected);
                }
                break;
            case 36:
                connectStateText.setText("结束订单");
                deviceStateImage.setImageResource(connectedImageRes);
                break;
            case 37:
                connectStateText.setText("连接中.");
                deviceStateImage.setImageResource(normalImageRes);
                showLoading();
                break;
            case 38:
                hideLoading();
                // State 38 also closes any open tips dialog and re-enables the image, so the 点击重试
                // tap works even after an error dialog.
                connectStateText.setText("点击重试");
                deviceStateImage.setImageResource(R.mipmap.bluetooth_disconnect);
                if (tipsDialog != null && tipsDialog.isShowing()) {
                    tipsDialog.dismiss();
                }
                deviceStateImage.setEnabled(true);
                break;
            // A Dsbtypeid with no case leaves the previous status text showing. State 39
            // re-enables the image, and state 40 does not.
            case 39:
                switch (deviceInfo.Dsbtypeid) {
                    case 4:
                        connectStateText.setText("开始洗澡");
                        break;
                    case 5:
                        connectStateText.setText("开始用水");
                        break;
                    case 7:
                        connectStateText.setText("开始使用");
                        break;
                    case 8:
                        connectStateText.setText("开始使用");
                        break;
                    case 9:
                        connectStateText.setText("开始使用");
                        break;
                    case 255:
                        connectStateText.setText("开始使用");
                        break;
                }
                deviceStateImage.setImageResource(connectedImageRes);
                deviceStateImage.setEnabled(true);
                break;
            case 40:
                switch (deviceInfo.Dsbtypeid) {
                    case 4:
                        connectStateText.setText("开始洗澡");
                        break;
                    case 5:
                        connectStateText.setText("开始用水");
                        break;
                    case 7:
                        connectStateText.setText("开始使用");
                        break;
                    case 8:
                        connectStateText.setText("开始使用");
                        break;
                    case 9:
                        connectStateText.setText("开始使用");
                        break;
                    case 255:
                        connectStateText.setText("开始使用");
                        break;
                }
                deviceStateImage.setImageResource(connectedImageRes);
                break;
            case 41:
                showLoading();
                // Shows the spinner, which disables the image, so taps are ignored while pairing
                // is under way.
                deviceStateImage.setImageResource(R.mipmap.bluetooth_disconnect);
                connectStateText.setText("蓝牙配对中.");
                break;
            case 42:
                hideLoading();
                connectStateText.setText("点击重试");
                deviceStateImage.setImageResource(R.mipmap.bluetooth_disconnect);
                break;
        }
    }

    /**
     * Like the other dialog helpers, it hides the spinner before the null check. The UI is
     * unblocked even when no dialog can be shown.
     */
    private void showConnectFailDialog() {
        hideLoading();
        if (tipsDialog == null) {
            return;
        }
        tipsDialog.withTitle(getString(R.string.tips))
                .withMessage(getString(R.string.connect_fail2))
                .withEffect(DialogAnimation.Fadein)
                .withCancelable(false)
                .withConfirmText(getString(R.string.i_known))
                .setConfirmClick(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tipsDialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Keeps at most one pending timeout. For example, a reply at minute 3 cancels the timer
     * started at minute 0, and the link then drops at minute 8 rather than minute 5 (300000 ms is
     * 5 minutes).
     */
    private void startTimeout() {
        messageHandler.removeMessages(6);
        Message msg = new Message();
        msg.what = 6;
        messageHandler.sendMessageDelayed(msg, 300000);
    }

    /**
     * Disabling the image is what blocks taps while a connect or command is pending. hideLoading
     * re-enables both views.
     */
    private void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
        deviceStateImage.setEnabled(false);
        connectStateText.setEnabled(false);
    }

    private void hideLoading() {
        progressBar.setVisibility(View.GONE);
        deviceStateImage.setEnabled(true);
        connectStateText.setEnabled(true);
    }

    /**
     * GroupID 1 gets a single-button notice and GroupID 2 a cancel-or-charge prompt, with both
     * buttons only dismissing. Any other group gets no dialog.
     */
    private void showBalanceDialog() {
        hideLoading();
        if (tipsDialog == null) {
            return;
        }
        if (userInfo3.GroupID == 1) {
            tipsDialog.withTitle(getString(R.string.tips))
                    .withMessage(getString(R.string.yuebuzu_tip2))
                    .withEffect(DialogAnimation.Fadein)
                    .withCancelable(false)
                    .withConfirmText("我知道了")
                    .setConfirmClick(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            tipsDialog.dismiss();
                        }
                    })
                    .show();
        } else if (userInfo3.GroupID == 2) {
            tipsDialog.withTitle(getString(R.string.tips))
                    .withMessage(getString(R.string.yuebuzu_tips))
                    .withEffect(DialogAnimation.Fadein)
                    .withCancelable(false)
                    .withCancelText(getString(R.string.cancel))
                    .setCancelClick(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            tipsDialog.dismiss();
                        }
                    })
                    .withConfirmText(getString(R.string.charge))
                    .setConfirmClick(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            tipsDialog.dismiss();
                        }
                    })
                    .show();
        }
    }

    private void showMessageDialog(String msg) {
        hideLoading();
        if (tipsDialog == null) {
            return;
        }
        tipsDialog.withTitle(getString(R.string.tips))
                .withMessage(msg)
                .withEffect(DialogAnimation.Fadein)
                .withCancelable(false)
                .withConfirmText(getString(R.string.i_known))
                .setConfirmClick(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Confirming this generic server message also drops the link, but only
                        // when getState returns 3.
                        if ((bluetoothService != null) && (bluetoothService.getState() == 3)) {
                            bluetoothService.stop();
                        }
                        tipsDialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * downRateType and downRateCode are copied from businessType and businessCode of the last
     * device reply, and make up the MacType form field.
     */
    private int downRateType;

    private int downRateCode;

    /**
     * The project id the device reported in its last reply. It is checked by checkDeviceOwnership
     * and sent as PrjID in the rate request.
     */
    private int boundPrjId;
    /**
     * Set from the last device reply. Only the first two bytes of sessionData leave the phone, as
     * the randomNumber field.
     */
    private byte[] sessionKey;
    private byte[] sessionData;

    /**
     * With no network it shows Common's no-network dialog and sends nothing. Otherwise it disables
     * the image until a response handler re-enables it.
     */
    private void requestDownRate(int prjid, int devid, byte[] sessionKey, byte[] sessionData) {
        if (Common.isNetWorkConnected(this)) {
            deviceStateImage.setEnabled(false);
            postDownRateRequest(prjid, devid, sessionKey, sessionData);
        } else {
            Common.showNoNetworkDailog(tipsDialog, this);
        }
    }

    /**
     * The last parsed rate response. submitConsume reads its ConsumeDT and PerMoney, so it must be
     * set before any consume report.
     */
    private DownFateEntity downFateEntity;

    private void postDownRateRequest(final int prjid, int devid, final byte[] sessionKey, final byte[] sessionData) {
        Map<String, String> map = new HashMap<>();
        map.put("AccID", userInfo3.AccID + "");
        map.put("AreaID", deviceInfo.FJID + "");
        map.put("DevID", devid + "");
        map.put("DevMac", deviceInfo.devMac + "");
        map.put("PrjID", prjid + "");
        // The signature covers only the five map entries, not every form field. A changed value in
        // those entries changes the signature too.
        String signature = SignUtils.getSignature(map);
        String macAddress = deviceInfo.devMac;
        // The form field carries the MAC with its colons removed: every part from split(":") is
        // appended in order.
        String[] parts = macAddress.split(":");
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < parts.length; i++) {
            buffer.append(parts[i]);
        }
        // Precondition: sessionData must hold at least two bytes, or this indexing throws before
        // any request is built.
        byte[] random = new byte[2];
        random[0] = sessionData[0];
        random[1] = sessionData[1];
        // MacType is "0", then downRateType in decimal, then the hex text from
        // algorismToHEXString(downRateCode). A type of 5, for example, starts the value with "05".
        RequestBody post = new FormBody.Builder()
                .add("PrjID", prjid + "")
                .add("AreaID", deviceInfo.FJID + "")
                .add("AccID", userInfo3.AccID + "")
                .add("GroupID", userInfo3.GroupID + "")
                .add("DevID", devid + "")
                .add("DevMac", buffer.toString())
                .add("randomNumber", DigitalTrans.bytesToHexString(random))
                .add("signature", signature)
                .add("MacType", "0" + downRateType + DigitalTrans.algorismToHEXString(downRateCode))
                .add("loginCode", userInfo3.TelPhone + "," + userInfo3.loginCode)
                .add("phoneSystem", "Android")
                .add("protocolType", "" + protocolType)
                .add("version", AppConfig.version)
                .add("secretToken", AppConfig.secretToken)
                .build();
        Request request = new Request.Builder()
                .url(Common.BASE_URL + "airConditionerDownRate")
                .post(post)
                .build();
        // OkHttp runs these callbacks on a background thread, so each view change is posted with
        // runOnUiThread.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On a network failure the spinner is hidden, which also re-enables the
                        // image for another tap.
                        hideLoading();
                        showToast("下发费率失败,请稍后再试!");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body can be read only once, so the raw text is kept here for decryption.
                final String result = response.body().string();
                final String s;
                // Only this endpoint's reply is decrypted. When decryption throws, the user gets a
                // toast and nothing else runs.
                try {
                    s = ResponseDecryptor.decrypt(result);
                } catch (Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideLoading();
                            showToast("sorry,this secret key is error!");
                        }
                    });
                    return;
                }
                // A response that isValidResponse rejects is dropped without a UI change, and the
                // spinner and disabled image stay as they are.
                if (DialogFactory.isValidResponse(s)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Gson gson = new Gson();
                            downFateEntity = gson.fromJson(s, DownFateEntity.class);
                            // error_code must parse as an integer, or parseInt throws on the UI
                            // thread. The codes map as follows: 0 starts the deal, -1 refreshes
                            // the card count, 2 asks for a deposit, 6 reports low balance and
                            // refreshes the account, 7 logs out, and anything else shows the
                            // message.
                            switch (Integer.parseInt(downFateEntity.getError_code())) {
                                case 0:
                                    try {
                                        // On success the spinner is left showing. Only the
                                        // IOException path hides it here.
                                        CMDUtils.dealStart(bluetoothService, downFateEntity.getData().getDownData());
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        hideLoading();
                                    }
                                    break;
                                case -1:
                                    fetchNeedCards();
                                    break;
                                case 2:
                                    showDepositDialog(downFateEntity.getMessage());
                                    deviceStateImage.setEnabled(true);
                                    hideLoading();
                                    break;
                                case 6:
                                    hideLoading();
                                    deviceStateImage.setEnabled(true);
                                    showBalanceDialog();
                                    fetchAccountInfo(userInfo3);
                                    break;
                                case 7:
                                    hideLoading();
                                    Common.logout(AirUsingActivity.this, adminPrefs, tipsDialog, downFateEntity.getMessage());
                                    break;
                                default:
                                    hideLoading();
                                    deviceStateImage.setEnabled(true);
                                    showMessageDialog(downFateEntity.getMessage());
                                    break;
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Posts the project and account ids and, when the reply is valid, toggles the two card
     * layouts. A network failure is ignored and the layouts stay as they are.
     */
    private void fetchCardPackage() {
        RequestBody post = new FormBody.Builder()
                .add("PrjID", "" + deviceInfo.PrjID)
                .add("AccID", "" + userInfo3.AccID)
                .add("loginCode", userInfo3.TelPhone + "," + userInfo3.loginCode)
                .add("phoneSystem", "Android")
                .add("version", AppConfig.version)
                .add("secretToken", AppConfig.secretToken)
                .build();
        Request request = new Request.Builder()
                .url(Common.BASE_URL + "yetc")
                .post(post)
                .build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String result = response.body().string();
                // Unlike the rate reply, this body is parsed as plain JSON without decryption.
                if (DialogFactory.isValidResponse(result)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Gson gson = new Gson();
                            CardPackageResult cardPackages = gson.fromJson(result, CardPackageResult.class);
                            // An empty package list returns early, so the layouts keep whatever
                            // visibility they had.
                            if (cardPackages.getData().size() == 0) {
                                return;
                            }
                            boolean flag = false;
                            int position = 0;
                            // The loop does not break, so the last match wins. If entries 1 and 3
                            // both match DevTypeID and FJID, position ends at 3 and entry 3's
                            // getKtyxq text is shown.
                            for (int i = 0; i < cardPackages.getData().size(); i++) {
                                if (cardPackages.getData().get(i).getDepositxtype() == deviceInfo.DevTypeID &&
                                        cardPackages.getData().get(i).getAreaID() == deviceInfo.FJID) {
                                    flag = true;
                                    position = i;
                                }
                            }
                            if (flag) {
                                cardLayoutOne.setVisibility(View.GONE);
                                cardLayoutTwo.setVisibility(View.VISIBLE);
                                cardTimeText.setText(cardPackages.getData().get(position).getKtyxq());
                            } else {
                                cardLayoutOne.setVisibility(View.VISIBLE);
                                cardLayoutTwo.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Asks how many cards the room still needs. It then shows the bought-card layout and an
     * explanatory dialog based on the counts.
     */
    private void fetchNeedCards() {
        RequestBody post = new FormBody.Builder()
                .add("PrjID", "" + deviceInfo.PrjID)
                .add("AreaID", "" + deviceInfo.FJID)
                .add("loginCode", userInfo3.TelPhone + "," + userInfo3.loginCode)
                .add("phoneSystem", "Android")
                .add("version", AppConfig.version)
                .add("secretToken", AppConfig.secretToken)
                .build();
        Request request = new Request.Builder()
                .url(Common.BASE_URL + "findNeedCards")
                .post(post)
                .build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String result = response.body().string();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Gson gson = new Gson();
                        AirCardCountEntity entity = gson.fromJson(result, AirCardCountEntity.class);
                        // Returns early on a null entity or missing data, since the counts below
                        // would otherwise be dereferenced.
                        if (entity == null || entity.getData() == null) {
                            return;
                        }
                        // Bought cards are the room total minus the cards still needed. For
                        // example, 4 persons with 1 needed gives 3 bought, so the second layout
                        // shows the end date, and the dialog below still opens because 1 is not 0.
                        int boughtCardNum = entity.getData().getRoomPersons() - entity.getData().getNeedCards();
                        if (boughtCardNum > 0) {
                            cardLayoutOne.setVisibility(View.GONE);
                            cardLayoutTwo.setVisibility(View.VISIBLE);
                            entity.getData().getSaveDT();
                            String endTime = entity.getData().getEndDT();
                            cardTimeText.setText(endTime);
                        }
                        // The dialog appears whenever any card is still needed, even when none
                        // have been bought, because boughtCardNum is only used as text.
                        if (entity.getData().getNeedCards() != 0) {
                            String html = "<font color='#151515'>房间总人数</font> <font color='#18a4ec'>" +
                                    entity.getData().getRoomPersons() +
                                    " </font><font color='#151515'>人,已购买空调卡</font> " +
                                    "<font color='#18a4ec'>" + boughtCardNum + " </font><font color='#151515'>张。</br> 还有" +
                                    entity.getData().getNeedCards() + "名房间人员未购买空调卡,请购买足够卡后再使用。</font>";
                            showInfoDialog(Html.fromHtml(html));
                        }
                    }
                });
            }
        });
    }

    /**
     * Shows a fixed deposit prompt instead of the passed message. Both buttons only dismiss it.
     */
    private void showDepositDialog(String message) {
        hideLoading();
        if (tipsDialog == null) {
            return;
        }
        tipsDialog.withTitle(getString(R.string.tips))
                .withMessage("设备需要交押金当前用户没交押金，确定交纳押金?")
                .withEffect(DialogAnimation.Fadein)
                .withCancelable(false)
                .withCancelText("取消")
                .withConfirmText("确定")
                .setCancelClick(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tipsDialog.dismiss();
                    }
                })
                .setConfirmClick(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tipsDialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Resets needQueryFlag before the null check, so the flag is cleared even when no dialog can
     * be shown.
     */
    private void showDeviceError() {
        hideLoading();
        needQueryFlag = 0;
        if (tipsDialog == null) {
            return;
        }
        tipsDialog.withTitle(getString(R.string.tips))
                .withMessage("设备出错.再试试吧!")
                .withEffect(DialogAnimation.Fadein)
                .withCancelable(false)
                .withConfirmText(getString(R.string.i_known))
                .setConfirmClick(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tipsDialog.dismiss();
                        // Confirming the error also drops the link when getState returns 3.
                        if (bluetoothService.getState() == 3) {
                            bluetoothService.stop();
                        }
                    }
                })
                .show();
    }

    /**
     * Reports one use to the server from downFateEntity's ConsumeDT and PerMoney. The reply is
     * closed unread, and failures are ignored.
     */
    private void submitConsume() {
        // The signed values must equal the posted ones: UpMoney is 0 and PerMoney and ConsumeDT
        // come from the same entity in both places.
        Map<String, String> map = new HashMap<>();
        map.put("AccID", userInfo3.AccID + "");
        map.put("ConsumeDT", downFateEntity.getData().getConsumeDT());
        map.put("PerMoney", downFateEntity.getData().getPerMoney() + "");
        map.put("UpMoney", 0 + "");
        RequestBody post = new FormBody.Builder()
                .add("PrjID", userInfo3.PrjID + "")
                .add("AccID", userInfo3.AccID + "")
                .add("DevID", deviceInfo.DevID + "")
                .add("GroupID", userInfo3.GroupID + "")
                .add("UpMoney", 0 + "")
                .add("PerMoney", downFateEntity.getData().getPerMoney() + "")
                .add("ConsumeDT", downFateEntity.getData().getConsumeDT())
                .add("devType", "" + deviceInfo.Dsbtypeid)
                .add("loginCode", userInfo3.TelPhone + "," + userInfo3.loginCode)
                .add("phoneSystem", "Android")
                .add("version", AppConfig.version)
                .add("consumeMothe", "" + 0)
                .add("xfMothe", "" + 0)
                .add("signature", SignUtils.getSignature(map))
                .add("secretToken", AppConfig.secretToken)
                .build();
        Request request = new Request.Builder()
                .url(Common.BASE_URL + "savexf")
                .post(post)
                .build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) {
                response.close();
            }
        });
    }

    /**
     * Set to the accid from the last device reply and, after a successful rate start, to the
     * user's own AccID.
     */
    private int cachedAccId = 0;

    /**
     * Skipped with no network. isOpUser is "1" only for GroupID 1, and the reply is closed without
     * being read.
     */
    private void fetchAccountInfo(UserInfo userInfo) {
        if (Common.isNetWorkConnected(this)) {
            String isOpUser = "0";
            if (userInfo3.GroupID == 1) {
                isOpUser = "1";
            }
            RequestBody post = new FormBody.Builder()
                    .add("PrjID", "" + userInfo3.PrjID)
                    .add("WXID", "0")
                    .add("TelPhone", "" + userInfo3.TelPhone)
                    .add("loginCode", userInfo3.TelPhone + "," + userInfo3.loginCode)
                    .add("phoneSystem", "Android")
                    .add("version", AppConfig.version)
                    .add("secretToken", AppConfig.secretToken)
                    .add("isOpUser", isOpUser)
                    .build();
            Request request = new Request.Builder()
                    .url(Common.BASE_URL + "accountInfo")
                    .post(post)
                    .build();
            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {

                }

                @Override
                public void onResponse(Call call, Response response) {
                    response.close();
                }
            });
        }
    }

    /**
     * Passes the reply's time, money, model, account and project values back through
     * CMDUtils.fanhuicunchu. An IOException there is only printed, and the consume report still
     * goes out.
     */
    @Override
    public void caijishujuOnback(boolean success, String timeText, int perMoney, int modelID, int AccID, String devMac, int PrjID,
                                 String perMoneyStr, String protocol, String dqGate, String cookie) {
        // The record is acknowledged to the meter and the use reported; a use this screen did not
        // start has no rate to report.
        if (success) {
            try {
                CMDUtils.fanhuicunchu(bluetoothService, true, timeText, perMoney, modelID, AccID, PrjID);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (downFateEntity != null) {
                submitConsume();
            }
        }
    }

    /**
     * A successful reply leads on to a caijishuju command. A failed one falls back to sending
     * chaxueshebei again.
     */
    @Override
    public void jieshufeilvOnback(boolean success, int type) {
        if (success) {
            CMDUtils.caijishuju(bluetoothService, true);
        } else {
            CMDUtils.chaxueshebei(bluetoothService, true);
        }
    }

    /**
     * Either outcome hides the spinner and re-enables the image. Success shows state 35 and
     * refreshes the account. Failure reports a consume and shows the device-error dialog.
     */
    @Override
    public void xiafafeilvOnback(boolean success) {
        hideLoading();
        deviceStateImage.setEnabled(true);
        if (success) {
            connectState = 35;
            updateUiState(connectState);
            cachedAccId = userInfo3.AccID;
            fetchAccountInfo(userInfo3);
        } else {
            submitConsume();
            showDeviceError();
        }
    }

    /**
     * Copied from the last device reply and sent as protocolType in the rate request. It starts
     * empty, so a request made before any reply sends an empty value.
     */
    private String protocolType = "";

    /**
     * A failed reply only raises a toast. The timer restart, the stored session values and the
     * ownership check below still run with whatever values the reply carried.
     */
    @Override
    public void chaxueNewshebeiOnback(boolean success, int useState, int devid, int prjid, int accid, byte[] sessionkey, byte[] sessionData,
                                      int businessType, int businessCode, int devMun, int remainTime, String protoType) {
        if (!success) {
            Toast.makeText(this, "查询设备失败，请稍后重试", Toast.LENGTH_SHORT).show();
        }
        // Every reply restarts the five-minute idle timer.
        startTimeout();
        downRateType = businessType;
        downRateCode = businessCode;
        cachedAccId = accid;
        boundPrjId = prjid;
        this.sessionKey = sessionkey;
        this.sessionData = sessionData;
        this.protocolType = protoType;
        // Stores the verdict in deviceOwned instead of returning it. A failed check has already
        // shown its own dialog by the time this method returns.
        checkDeviceOwnership(devid);
        if (!deviceOwned) {
            return;
        }
        // Only businessType 5 goes on to a rate request. Use state 0 means free, so the rate is
        // requested and the state becomes 40. Use state 1 means already running, so the state
        // becomes 35 and the card count is checked. Any other value changes nothing.
        if (businessType == 5) {
            switch (useState) {
                case 0://设备可以使用
                    connectState = 40;
                    updateUiState(connectState);
                    showLoading();
                    requestDownRate(boundPrjId, deviceInfo.DevID, sessionKey, sessionData);
                    break;
                case 1://设备正在使用
                    connectState = 35;
                    updateUiState(connectState);
                    fetchNeedCards();
                    break;
            }
        }
    }

    @Override
    public void fanhuicunchuOnback(boolean success) {
        // A failed reply changes nothing. Success moves to state 39, whose tap either queries
        // again or reconnects.
        if (success) {
            connectState = 39;
            updateUiState(connectState);
        }
    }

    @Override
    public void startDeal(boolean success) {
        // The spinner is hidden whatever the outcome. Only success moves the screen to state 35.
        hideLoading();
        if (success) {
            Log.d("AirUsingActivity", "交易开始成功");
            connectState = 35;
            updateUiState(connectState);
        } else {
            Log.d("AirUsingActivity", "交易开始失败");
        }
    }

    @Override
    public void stopDeal(boolean success) {
        // A failed reply sends nothing further.
        if (success) {
            CMDUtils.caijishuju(bluetoothService, true);
        }
    }

    /**
     * Written only by checkDeviceOwnership and read right after it by chaxueNewshebeiOnback.
     */
    private boolean deviceOwned = false;

    /**
     * Clears deviceOwned first, so a true left over from an earlier reply cannot carry over.
     * GroupID 2 needs boundPrjId to be non-zero and equal to userInfo3.PrjID. GroupID 1 needs it
     * non-zero and present in allowedPrjIds, or equal to PrjID when that list is not loaded. For
     * example, with allowedPrjIds ["12","1"], 12 passes and 7 shows the not-owned dialog.
     */
    private void checkDeviceOwnership(int devid) {
        deviceOwned = false;
        if (userInfo3.GroupID == 2) {
            if (boundPrjId == 0) {
                showContactAdminDialog();
                return;
            }
            if (userInfo3.PrjID != boundPrjId) {
                showContactAdminDialog();
                return;
            }
            deviceOwned = true;
        } else if (userInfo3.GroupID == 1) {
            if (boundPrjId == 0) {
                showDeviceModifiedDialog();
                return;
            }
            if (allowedPrjIds != null && allowedPrjIds.size() > 0) {
                // The ids are stored as strings, so boundPrjId is converted before the lookup.
                if (!allowedPrjIds.contains("" + boundPrjId)) {
                    showNotOwnedDialog();
                    return;
                }
            } else {
                if (userInfo3.PrjID != boundPrjId) {
                    showNotOwnedDialog();
                    return;
                }
            }
            deviceOwned = true;
        } else {
            // Any other GroupID leaves deviceOwned false, so no rate is requested.
            showToast("用户类型错误");
        }
    }

    private void showDeviceModifiedDialog() {
        hideLoading();
        if (tipsDialog == null) {
            return;
        }
        tipsDialog.withTitle(getString(R.string.tips))
                .withMessage("该设备信息已修改，请重新登记")
                .withEffect(DialogAnimation.Fadein)
                .withCancelable(false)
                .withConfirmText(getString(R.string.i_known))
                .setConfirmClick(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tipsDialog.dismiss();
                        if (bluetoothService.getState() == 3) {
                            bluetoothService.stop();
                        }
                    }
                })
                .show();
    }

    /**
     * Right-aligns the HTML message. All three buttons, including close, only dismiss.
     */
    private void showInfoDialog(Spanned msg) {
        hideLoading();
        if (tipsDialog == null) {
            return;
        }
        tipsDialog.withTitle("")
                .withMessageGravity(Gravity.RIGHT)
                .withMessage(msg)
                .withEffect(DialogAnimation.Fadein)
                .withCancelable(false)
                .withCancelText("申诉")
                .withConfirmText("购卡")
                .setCancelClick(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tipsDialog.dismiss();
                    }
                })
                .setConfirmClick(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tipsDialog.dismiss();
                    }
                })
                .setCloseClick(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tipsDialog.dismiss();
                    }
                })
                .show();
    }

    private void showNotOwnedDialog() {
        hideLoading();
        if (tipsDialog == null) {
            return;
        }
        tipsDialog.withTitle(getString(R.string.tips))
                .withMessage("操作失败,此设备非您所属项目!")
                .withEffect(DialogAnimation.Fadein)
                .withCancelable(false)
                .withConfirmText(getString(R.string.i_known))
                .setConfirmClick(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tipsDialog.dismiss();
                        // Confirming also drops the link when getState returns 3, the same as the
                        // other ownership dialogs.
                        if (bluetoothService.getState() == 3) {
                            bluetoothService.stop();
                        }
                    }
                })
                .show();
    }

    private void showContactAdminDialog() {
        hideLoading();
        if (tipsDialog == null) {
            return;
        }
        tipsDialog.withTitle(getString(R.string.tips))
                .withMessage("该设备信息已修改，请联系管理员")
                .withEffect(DialogAnimation.Fadein)
                .withCancelable(false)
                .withConfirmText(getString(R.string.i_known))
                .setConfirmClick(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tipsDialog.dismiss();
                        if (bluetoothService.getState() == 3) {
                            bluetoothService.stop();
                        }
                    }
                })
                .show();
    }

    /**
     * Written on the OkHttp thread and read on the main thread by checkDeviceOwnership. volatile
     * makes the assigned list visible there, and null means the list has not arrived.
     */
    private volatile List<String> allowedPrjIds;

    /**
     * Posts the user's AccID as OPID. Failures and invalid replies leave allowedPrjIds as it was.
     */
    private void fetchProjectList() {
        RequestBody post = new FormBody.Builder()
                .add("OPID", "" + userInfo3.AccID)
                .add("loginCode", userInfo3.TelPhone + "," + userInfo3.loginCode)
                .add("phoneSystem", "Android")
                .add("version", AppConfig.version)
                .add("secretToken", AppConfig.secretToken)
                .build();
        Request request = new Request.Builder()
                .url(Common.BASE_URL + "prjlist")
                .post(post)
                .build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String result = response.body().string();
                if (DialogFactory.isValidResponse(result)) {
                    Gson gson = new Gson();
                    PrjIDItemEntity prjIDItemEntity = gson.fromJson(result, PrjIDItemEntity.class);
                    // Only an error_code of exactly "0" replaces the list, and the whole list is
                    // swapped in at once.
                    if (prjIDItemEntity != null && prjIDItemEntity.getError_code().equals("0")) {
                        List<String> ids = new ArrayList<>();
                        List<PrjIDItem> prjIDItemList = prjIDItemEntity.getData();
                        if (prjIDItemList != null && prjIDItemList.size() > 0) {
                            for (int i = 0; i < prjIDItemList.size(); i++) {
                                ids.add(prjIDItemList.get(i).getPrjID() + "");
                            }
                        }
                        // "1" is appended to every list this code builds, so a loaded list is
                        // never empty.
                        ids.add("1");
                        allowedPrjIds = ids;
                    }
                }
            }
        });
    }

}

/*
 * Runs the admin QR scan screen: it decodes a code, checks it against the mode passed in the
 * "capture_type" extra, and then either opens registration, queries the server for the device, or
 * binds the user to the device's project. Scan results flow from onScannerCompletion through
 * queryDeviceInfo and, when the user has no project, bindDevice. Both paths end in
 * openDeviceActivity, which picks the usage screen. Each start* helper stores the chosen device as
 * JSON in the "adminInfo" preferences. The mode, the user loaded from preferences and the device
 * field are shared state. onCreate must set the mode and the user before the first scan result
 * arrives.
 */
package com.sollator.zqxy.ui.admin;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.sollator.jxing.OnScannerCompletionListener;
import com.sollator.jxing.ScannerView;
import com.sollator.zqxy.AppConfig;
import com.sollator.zqxy.R;
import com.sollator.zqxy.common.Common;
import com.sollator.zqxy.databean.DeviceInfo;
import com.sollator.zqxy.databean.UserInfo;
import com.sollator.zqxy.response.PublicArrayData;
import com.sollator.zqxy.response.PublicGetData;
import com.sollator.zqxy.ui.AirUsingActivity;
import com.sollator.zqxy.ui.BaseActivity;
import com.sollator.zqxy.ui.Bath2Activity;
import com.sollator.zqxy.ui.EleUsingActivity;
import com.sollator.zqxy.ui.WashingActivity;
import com.sollator.zqxy.utils.QrParser;
import com.sollator.zqxy.utils.StatusBarUtil2;
import com.sollator.zqxy.widget.DialogAnimation;
import com.sollator.zqxy.widget.TipsDialog;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Each failure path shows a dialog or toast and restarts the preview so another code can be
 * scanned; each success path starts another activity.
 */
public class AdminCaptureActivity extends BaseActivity implements OnScannerCompletionListener {
    private static final String TAG = AdminCaptureActivity.class.getSimpleName();



    private ScannerView scannerView;
    /**
     * Only tested by onKeyDown and cleared by clearLastResult; while non-null, the back key
     * restarts scanning instead of leaving.
     */
    private Result lastResult;

    private RelativeLayout decodeDealLayout;




    private ImageView flashImage;

    /**
     * 权限请求码
     */
    private static final int REQUEST_CAMERA = 60;

    /*dialog*/
    protected TipsDialog tipsDialog3;

    private String lastDeviceMac;

    /**
     * Modes 4 to 9 match a device's Dsbtypeid (bath, drinking water, washer, meter, charger, air
     * conditioner); 254 adds a device, 255 starts using any device, 256 registers from the QR
     * alone, and 257 accepts either QR form for any device type.
     */
    private int captureType;

    /**
     * The logged-in user read from the "adminInfo" preferences; its PrjID, TelPhone and loginCode
     * go into every request.
     */
    private UserInfo userInfo6;
    private SharedPreferences adminPreferences;
    /**
     * Only its parity matters: even means torch off, odd means on; it starts at 0, so the torch
     * begins off.
     */
    private int flashToggleCount = 0;

    /**
     * Set by openDeviceActivity just before a start* helper runs, because those helpers serialize
     * this field rather than their arguments.
     */
    private DeviceInfo device;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_capture);

        setTitleText("扫描二维码");

        // The right title text stays visible only in device modes 4 to 9, as configureHeaderByType
        // decides below.
        titleRightText.setText("设备列表");

        StatusBarUtil2.setStatusBarColor(this, getResources().getColor(R.color.base_color), 0);

        tipsDialog3 = TipsDialog.getInstance(this);

        // Must run before toggleFlash, which calls scannerView and would fail on a null view.
        initScanner();

        decodeDealLayout = findViewById(R.id.decode_show_deal);
        flashImage = findViewById(R.id.flash_img);
        // With the count still 0, this forces the torch off and the icon unselected, so the icon
        // and the light start in step.
        toggleFlash();
        flashImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                flashToggleCount += 1;
                toggleFlash();
            }
        });

        // Requires the launching intent to carry extras, since getExtras() returns null when there
        // are none; a missing "capture_type" key reads as 0, which matches no case.
        configureHeaderByType();

        adminPreferences = getSharedPreferences("adminInfo", Context.MODE_PRIVATE);
        // Loaded here, after the layout is set up, and read later by queryDeviceInfo and
        // bindDevice when a scan completes.
        userInfo6 = Common.getUserInfo(adminPreferences);

        checkPermissions();
    }

    /**
     * Requests only the permissions not yet granted, in two separate calls that both use
     * REQUEST_CAMERA as their code.
     */
    private void checkPermissions() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        }

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CAMERA);
        }
    }

    /**
     * Maps the tap count to the torch state, e.g. after three taps 3 % 2 = 1, so the icon is
     * selected and the light turned on.
     */
    private void toggleFlash() {
        switch (flashToggleCount % 2) {
            case 0: {
                flashImage.setSelected(false);
                scannerView.toggleLight(false);
                break;
            }

            case 1: {
                flashImage.setSelected(true);
                scannerView.toggleLight(true);
                break;
            }
        }


    }

    private void showDealLayout() {
        decodeDealLayout.setVisibility(View.VISIBLE);
    }

    private void hideDealLayout() {
        decodeDealLayout.setVisibility(View.GONE);
    }

    /**
     * Shows a 240 by 240 laser frame with top margin 120 and corner length 25, not full screen,
     * plays the beep resource on a decode, and shows a result thumbnail.
     */
    private void initScanner() {
        scannerView = findViewById(R.id.capture_preview);
        scannerView.setOnScannerCompletionListener(this);
        scannerView.setMediaResId(R.raw.beep);
        scannerView.setLaserFrameSize(240, 240);
        scannerView.isShowResThumbnail(true);
        scannerView.isScanFullScreen(false);
        scannerView.isHideLaserFrame(false);
        scannerView.setLaserFrameTopMargin(120);
        scannerView.setLaserFrameCornerLength(25);
        scannerView.setLaserLineResId(R.drawable.scan_line);
    }

    /**
     * Modes 4 to 9 show the title's right text and modes 254 to 257 hide it; any other value
     * leaves the layout's default visibility.
     */
    private void configureHeaderByType() {
        Bundle extras = this.getIntent().getExtras();
        captureType = extras.getInt("capture_type");
        switch (captureType) {
            case 4: {// 洗浴
                titleRightText.setVisibility(View.VISIBLE);
                break;
            }
            case 5: {    //直饮水
                titleRightText.setVisibility(View.VISIBLE);
                break;
            }
            case 6: {// 洗衣机
                titleRightText.setVisibility(View.VISIBLE);
                break;
            }
            case 7: {    // 电表
                titleRightText.setVisibility(View.VISIBLE);
                break;
            }
            case 8: {// 充电桩
                titleRightText.setVisibility(View.VISIBLE);
                break;
            }
            case 9: {// 空调
                titleRightText.setVisibility(View.VISIBLE);
                break;
            }

            case 254: {
                //添加设备
                titleRightText.setVisibility(View.GONE);
                break;
            }
            case 255: {
                //开始使用
                titleRightText.setVisibility(View.GONE);
                break;
            }
            case 256: {
                titleRightText.setVisibility(View.GONE);
                break;
            }
            case 257: {
                titleRightText.setVisibility(View.GONE);
                break;
            }
        }
    }

    /**
     * 指定延迟时间后重新预览扫描
     *
     * @param delayMS 延迟毫秒数
     */
    private void restartPreviewDelayed(long delayMS) {
        // Clearing the last result here means that, once scanning restarts, the back key leaves
        // the screen again instead of restarting.
        scannerView.restartPreviewAfterDelay(delayMS);
        clearLastResult();
    }

    /**
     * 清空上次扫描结果
     */
    private void clearLastResult() {
        lastResult = null;
    }

    @Override
    protected void onResume() {
        // Resumes the camera preview and drops any old result, so a return from another screen
        // starts a fresh scan.
        scannerView.onResume();
        clearLastResult();
        super.onResume();
    }

    @Override
    protected void onPause() {
        scannerView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back restarts the preview at once only while a result is held; otherwise the normal key
        // handling runs, which reaches onBackPressed.
        if (keyCode == KeyEvent.KEYCODE_BACK && lastResult != null) {
            restartPreviewDelayed(0);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onScannerCompletion(final Result rawResult, ParsedResult parsedResult, Bitmap barcode) {


        // 返回二维码扫描结果解析
        if (rawResult == null) {
            // The dialog's button restarts the preview after 1000 ms, as every showTipDialog call
            // does.
            showTipDialog("无效的二维码");
            return;
        }

        // Shows the processing overlay; each rejecting branch below hides it again, and so do both
        // callbacks of queryDeviceInfo.
        showDealLayout();
        // 获取扫描结果文字内容
        String content = rawResult.getText();
        // Any exception while parsing, such as from QrParser or a null text, falls to the catch
        // below and is shown as an invalid code.
        try {

            // Mode 257 accepts two QR forms. The first has "type" and "dev" parameters read by
            // QrParser; type "SN" is refused with a prompt. The second is the comma form
            // "SOLLATOR-Water,type,MAC", e.g. "SOLLATOR-Water,4,AA:BB:CC:DD:EE:FF" splits into three
            // fields.
            if (captureType == 257) {
                if (!content.contains("SOLLATOR-Water")) {
                    QrParser.ParsedQr qrParser = QrParser.parse(content);
                    if (qrParser.params.containsKey("type") && qrParser.params.containsKey("dev")) {
                        final String typeName = qrParser.params.get("type");
                        // A type of "SN" is refused here even though it carries both parameters,
                        // so it never reaches the server.
                        if (typeName != null && typeName.equals("SN")) {
                            showTipDialog("请使用小程序试用设备");
                            hideDealLayout();
                            return;
                        }
                        String macAddr = qrParser.params.get("dev");
                        if (macAddr == null || macAddr.equals("")) {
                            showTipDialog(getString(R.string.error_qr));
                            hideDealLayout();
                            return;
                        }
                        // Goes to the server with type "0"; for the comma form, the type field of
                        // the code is passed instead.
                        queryDeviceInfo("0", macAddr);
                        return;

                    } else {
                        showTipDialog(getString(R.string.error_qr));
                        hideDealLayout();
                        return;
                    }
                } else {
                    String[] tab = Common.getSubString(content, ",");
                    if (tab != null && tab.length == 3) {
                        if (!tab[0].equals("SOLLATOR-Water")) {
                            showTipDialog(getString(R.string.error_qr));
                            hideDealLayout();
                            return;
                        }
                        if (!tab[2].contains(":")) {
                            // A MAC field with no ':' is first converted by Common.getMacMode, and
                            // both forms are then queried the same way.
                            String devModel = Common.getMacMode(tab[2]);
                            queryDeviceInfo(tab[1], devModel);
                        } else {
                            queryDeviceInfo(tab[1], tab[2]);
                        }
                    } else {
                        showTipDialog(getString(R.string.error_qr));
                        hideDealLayout();
                    }
                }
                // Ends mode 257 here so the generic comma-form handling at the bottom does not run
                // a second time.
                return;
            }

            // Mode 256 never contacts the server; it hands a ParsedQr to
            // DeviceScanRegisterActivity under "urlEntity" and closes this screen.
            if (captureType == 256) {
                // 校验 type、dev 参数是否存在
                if (!content.contains("SOLLATOR-Water")) {
                    QrParser.ParsedQr qrParser = QrParser.parse(content);
                    if (qrParser.params.containsKey("type") && qrParser.params.containsKey("dev")) {
                        Intent intent = new Intent();
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("urlEntity", qrParser);
                        intent.putExtras(bundle);
                        intent.setClass(context, DeviceScanRegisterActivity.class);
                        hideDealLayout();
                        startActivity(intent);
                        AdminCaptureActivity.this.finish();
                    } else {
                        showTipDialog(getString(R.string.error_qr));
                        hideDealLayout();
                        return;
                    }
                } else {
                    // For the comma form, the second field must be "M" or "C". A ParsedQr is built
                    // with the same "type" and "dev" keys as the URL form, so the registration
                    // screen reads one shape; e.g. "SOLLATOR-Water,C,xyz" becomes type "C" and dev
                    // "xyz".
                    String[] tab = Common.getSubString(content, ",");
                    if (tab != null && tab.length == 3) {
                        if (!tab[0].equals("SOLLATOR-Water")) {
                            showTipDialog(getString(R.string.error_qr));
                            hideDealLayout();
                            return;
                        }
                        String devQr = tab[1];//设备所属的类型
                        if (devQr.equals("M")) {
                            QrParser.ParsedQr qrParser = new QrParser.ParsedQr();
                            qrParser.params = new HashMap<>();
                            qrParser.params.put("type", "M");
                            qrParser.params.put("dev", tab[2]);
                            Intent intent = new Intent();
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("urlEntity", qrParser);
                            intent.putExtras(bundle);
                            intent.setClass(context, DeviceScanRegisterActivity.class);
                            hideDealLayout();
                            startActivity(intent);
                            AdminCaptureActivity.this.finish();
                        } else if (devQr.equals("C")) {
                            QrParser.ParsedQr qrParser = new QrParser.ParsedQr();
                            qrParser.params = new HashMap<>();
                            qrParser.params.put("type", "C");
                            qrParser.params.put("dev", tab[2]);
                            Intent intent = new Intent();
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("urlEntity", qrParser);
                            intent.putExtras(bundle);
                            intent.setClass(context, DeviceScanRegisterActivity.class);
                            hideDealLayout();
                            startActivity(intent);
                            AdminCaptureActivity.this.finish();
                        } else {
                            showTipDialog(getString(R.string.error_qr));
                            hideDealLayout();
                        }
                    } else {
                        showTipDialog(getString(R.string.error_qr));
                        hideDealLayout();
                    }
                }
                return;
            }


            // 二维码格式: SOLLATOR-Water,类型,MAC
            String[] tab = Common.getSubString(content, ",");
            if (tab != null && tab.length == 3) {
                if (!tab[0].equals("SOLLATOR-Water")) {
                    showTipDialog(getString(R.string.error_qr));
                    hideDealLayout();
                    return;
                }
                if (!tab[2].contains(":")) {
                    String devModel = Common.getMacMode(tab[2]);
                    queryDeviceInfo(tab[1], devModel);
                } else {
                    queryDeviceInfo(tab[1], tab[2]);
                }
            } else {
                showTipDialog(getString(R.string.error_qr));
                hideDealLayout();
            }


        } catch (Exception e) {
            showTipDialog(getString(R.string.error_qr));
            hideDealLayout();
        }
    }

    /**
     * Closes the screen directly without calling super; onKeyDown gets the back key first, while a
     * result is held.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Looks up one device by MAC and decides, from the reply and captureType, whether to reject
     * it, register it, bind the user first, or open its usage screen.
     */
    private void queryDeviceInfo(String dsbType, final String devMac) {

        // Offline: shows the no-network dialog, hides the overlay and retries scanning after one
        // second, without sending anything.
        if (!Common.isNetWorkConnected(this)) {
            Common.showNoNetworkDailog(tipsDialog3, this);
            hideDealLayout();
            restartPreviewDelayed(1000);
            return;
        }

        lastDeviceMac = devMac;

        // Sends deviceID_List "0" with a single MAC in deviceMac_List, so the server is asked
        // about this MAC only; loginCode is sent as "phone,code".
        RequestBody body = new FormBody.Builder()
                .add("PrjID", userInfo6.PrjID + "")
                .add("deviceID_List", "0")
                .add("deviceMac_List", devMac)
                .add("loginCode", userInfo6.TelPhone + "," + userInfo6.loginCode)
                .add("phoneSystem", "Android")
                .add("version", AppConfig.version)
                .add("secretToken", AppConfig.secretToken)
                .build();
        Request request = new Request.Builder()
                .url(Common.BASE_URL + "deviceInfo")
                .post(body)
                .build();
        // OkHttp runs these callbacks off the main thread, so every view or dialog change is
        // posted with runOnUiThread.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                AdminCaptureActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        restartPreviewDelayed(1000);
                        hideDealLayout();
                        showToast("扫码失败,请稍后再试!");
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {

                // The body is read on the network thread, before the switch, because string()
                // blocks and can be consumed only once.
                final String jsonStr = response.body().string();
                AdminCaptureActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideDealLayout();
                        Gson gson = new Gson();
                        PublicArrayData rspInfo = gson.fromJson(jsonStr, PublicArrayData.class);
                        if (rspInfo.error_code.equals("0")) {
                            Type type = new TypeToken<ArrayList<DeviceInfo>>() {
                            }.getType();
                            // The data field is parsed a second time as a list of DeviceInfo; only
                            // its first entry is used.
                            ArrayList<DeviceInfo> resultDevices = gson.fromJson(rspInfo.data, type);

                            DeviceInfo deviceInfo;
                            if (resultDevices != null && resultDevices.size() > 0) {
                                deviceInfo = resultDevices.get(0);
                                if (deviceInfo == null) {
                                    restartPreviewDelayed(1000);
                                    return;
                                }
                                // A device whose PrjID is 0 is treated as not registered, and only
                                // add-device mode 254 continues with it.
                                if (deviceInfo.PrjID == 0 && captureType != 254) {
                                    showTipDialog("设备未登记!");
                                    return;
                                }
                                // In modes 4 to 9 the device type must equal the mode, e.g. a
                                // washer (6) scanned in bath mode (4) is rejected; modes 254, 255
                                // and 257 accept any type.
                                if (deviceInfo.Dsbtypeid != captureType && captureType != 255 &&
                                        captureType != 254 && captureType != 257) {
                                    showTipDialog("无效的二维码");
                                    return;
                                }
                                // A user with PrjID 0 is first bound to the device's project
                                // through bindDevice, which then opens the device.
                                if (userInfo6.PrjID == 0) {
                                    bindDevice(deviceInfo, devMac);
                                } else {
                                    // A device from another project opens only in modes 254, 255
                                    // and 257; the per-type modes 4 to 9 refuse it.
                                    if (deviceInfo.PrjID != userInfo6.PrjID) {
                                        if (captureType == 254 || captureType == 257 ||
                                                captureType == 255) {
                                            openDeviceActivity(deviceInfo, devMac);
                                        } else {
                                            showTipDialog("此设备的项目与您的项目不一致");
                                        }
                                    } else {
                                        openDeviceActivity(deviceInfo, devMac);
                                    }
                                }
                            } else {
                                // An empty list in add-device mode creates a DeviceInfo with the
                                // default name and scanned MAC for registration; this screen stays
                                // open underneath.
                                if (captureType == 254) {//添加设备
                                    DeviceInfo device = new DeviceInfo();
                                    device.DevName = getString(R.string.new_device);
                                    device.devMac = devMac;
                                    Intent intent = new Intent();
                                    intent.setClass(AdminCaptureActivity.this, DeviceScanRegisterActivity.class);
                                    intent.putExtra("device_data", device);
                                    startActivity(intent);
                                } else {
                                    showToast("设备未登记,请联系管理人员,谢谢!");
                                    restartPreviewDelayed(1000);

                                }
                            }

                        } else {
                            //设备未登记 允许走添加设备流程
                            if (rspInfo.error_code.equals("7")) {
                                // Error code "7" logs the user out with the server's message; any
                                // other error code is handled like an unknown device.
                                Common.logout(AdminCaptureActivity.this, AdminCaptureActivity.this.getSharedPreferences("adminInfo", Context.MODE_PRIVATE), tipsDialog3, rspInfo.message);
                            } else {
                                if (captureType == 254) {//添加设备
                                    DeviceInfo device = new DeviceInfo();
                                    device.DevName = getString(R.string.new_device);
                                    device.devMac = devMac;
                                    Intent intent = new Intent();
                                    intent.setClass(AdminCaptureActivity.this, DeviceScanRegisterActivity.class);
                                    intent.putExtra("device_data", device);
                                    startActivity(intent);
                                } else {
                                    showToast("设备未登记,请联系管理人员,谢谢!");
                                    restartPreviewDelayed(1000);

                                }

                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Opens the screen for the device. The per-type modes 4 to 9 route by captureType, modes 255
     * and 257 route by the device's own Dsbtypeid, and 254 goes to registration.
     */
    private void openDeviceActivity(DeviceInfo deviceInfo, String devMac) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();

        // Normalizes a MAC without ':' on the device object itself, before it is put into the
        // bundle, so the next screen gets the converted value.
        if (!deviceInfo.devMac.contains(":")) {
            String macMode = Common.getMacMode(deviceInfo.devMac);
            deviceInfo.setDevMac(macMode);
        }


        bundle.putSerializable("DeviceInfo", deviceInfo);
        // Must be assigned before the start* calls below, because they write this field to
        // preferences.
        device = deviceInfo;
        switch (captureType) {

            case 4: {// 洗浴
                startBathActivity(intent, bundle, 4);
                break;
            }
            case 5: {    //直饮水
                startBathActivity(intent, bundle, 5);
                break;
            }
            case 6: {// 洗衣机
                startWashing(intent, bundle);
                break;
            }
            case 7: {    // 电表
                startElectricUsing(intent, bundle, 7);
                break;
            }
            case 8: {// 充电桩
                startElectricUsing(intent, bundle, 8);
                break;
            }

            case 9: {    // 空调
                startAirUsing(intent, bundle);
                break;
            }
            case 254: {//添加设备
                // A known device with a MAC is registered as is; otherwise a new DeviceInfo with
                // the default name and the scanned MAC is sent.
                if (!TextUtils.isEmpty(deviceInfo.devMac)) {
                    intent.setClass(AdminCaptureActivity.this, DeviceScanRegisterActivity.class);
                    intent.putExtra("device_data", deviceInfo);
                    startActivity(intent);
                } else {
                    DeviceInfo device = new DeviceInfo();
                    device.DevName = getString(R.string.new_device);
                    device.devMac = devMac;
                    intent.setClass(AdminCaptureActivity.this, DeviceScanRegisterActivity.class);
                    intent.putExtra("device_data", device);
                    startActivity(intent);
                }
                break;
            }

            // Types 6, 7, 8 and 9 get their own screens, and every other type goes to
            // Bath2Activity; e.g. type 5 opens the bath screen with 5.
            case 255: {//开始使用
                if (deviceInfo.Dsbtypeid == 6) {
                    startWashing(intent, bundle);
                } else if (deviceInfo.Dsbtypeid == 7 || deviceInfo.Dsbtypeid == 8) {
                    startElectricUsing(intent, bundle, deviceInfo.Dsbtypeid);
                } else if (deviceInfo.Dsbtypeid == 9) {
                    startAirUsing(intent, bundle);
                } else {
                    startBathActivity(intent, bundle, deviceInfo.Dsbtypeid);
                }
                break;
            }

            case 257: {
                if (deviceInfo.Dsbtypeid == 6) {
                    startWashing(intent, bundle);
                } else if (deviceInfo.Dsbtypeid == 7 || deviceInfo.Dsbtypeid == 8) {
                    startElectricUsing(intent, bundle, deviceInfo.Dsbtypeid);
                } else if (deviceInfo.Dsbtypeid == 9) {
                    startAirUsing(intent, bundle);
                } else {
                    startBathActivity(intent, bundle, deviceInfo.Dsbtypeid);
                }
                break;
            }
        }
    }

    /**
     * Saves the device under a key per user phone, "user_direr" for a meter (7) or "user_charger"
     * for a charger (8), then opens EleUsingActivity and closes this screen.
     */
    private void startElectricUsing(Intent intent, Bundle bundle, int dsbTypeID) {


        switch (dsbTypeID) {

            case 7: {    // 电表
                SharedPreferences.Editor edit = adminPreferences.edit();
                edit.putString("user_direr" + Common.getUserPhone(adminPreferences), new Gson().toJson(device));
                // commit() writes synchronously, so the saved device is on disk before the next
                // activity reads it.
                edit.commit();
                break;
            }
            case 8: {// 充电桩
                SharedPreferences.Editor edit = adminPreferences.edit();
                edit.putString("user_charger" + Common.getUserPhone(adminPreferences), new Gson().toJson(device));
                edit.commit();
                break;
            }
        }
        intent.setClass(AdminCaptureActivity.this, EleUsingActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
    }

    /**
     * Stores the washer both as the user's washer and as the last used device, then opens
     * WashingActivity.
     */
    private void startWashing(Intent intent, Bundle bundle) {
        SharedPreferences.Editor edit = adminPreferences.edit();
        edit.putString("user_washing" + Common.getUserPhone(adminPreferences), new Gson().toJson(device));
        edit.putString("last_use_device" + Common.getUserPhone(adminPreferences), new Gson().toJson(device));
        edit.commit();
        intent.setClass(AdminCaptureActivity.this, WashingActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
    }

    /**
     * Only types 4 and 5 are saved, each also as the last used device; any other type opens
     * Bath2Activity with nothing stored.
     */
    private void startBathActivity(Intent intent, Bundle bundle, int dsbTypeID) {
        switch (dsbTypeID) {

            case 4: {    // 洗浴
                SharedPreferences.Editor edit = adminPreferences.edit();
                edit.putString("user_brathe" + Common.getUserPhone(adminPreferences), new Gson().toJson(device));
                edit.putString("last_use_device" + Common.getUserPhone(adminPreferences), new Gson().toJson(device));
                edit.commit();
                break;
            }
            case 5: {    //直饮水
                SharedPreferences.Editor edit = adminPreferences.edit();
                edit.putString("user_drink" + Common.getUserPhone(adminPreferences), new Gson().toJson(device));
                edit.putString("last_use_device" + Common.getUserPhone(adminPreferences), new Gson().toJson(device));
                edit.commit();
                break;
            }
        }
        intent.setClass(AdminCaptureActivity.this, Bath2Activity.class);
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
    }

    /**
     * Stores the air conditioner both as the user's device and as the last used device, then opens
     * AirUsingActivity.
     */
    private void startAirUsing(Intent intent, Bundle bundle) {
        SharedPreferences.Editor edit = adminPreferences.edit();
        edit.putString("user_air" + Common.getUserPhone(adminPreferences), new Gson().toJson(device));
        edit.putString("last_use_device" + Common.getUserPhone(adminPreferences), new Gson().toJson(device));
        edit.commit();
        intent.setClass(AdminCaptureActivity.this, AirUsingActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
    }

    /**
     * Binds the user's phone to the device's project through the "bingding" endpoint; on success
     * it saves the returned user and opens the device.
     */
    private void bindDevice(final DeviceInfo device, final String devMac) {

        RequestBody body = new FormBody.Builder()
                .add("TelPhone", "" + userInfo6.TelPhone)
                .add("PrjID", device.PrjID + "")
                .add("WXID", "0")
                .add("accNum", AppConfig.accNum)
                .add("loginCode", userInfo6.TelPhone + "," + userInfo6.loginCode)
                .add("phoneSystem", "Android")
                .add("version", AppConfig.version)
                .add("secretToken", AppConfig.secretToken)
                .build();
        Request request = new Request.Builder()
                .url(Common.BASE_URL + "bingding")
                .post(body)
                .build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

                AdminCaptureActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Common.showToast(AdminCaptureActivity.this, R.string.bind_fail, Gravity.CENTER);
                        restartPreviewDelayed(1000);
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                final String jsonStr = response.body().string();
                AdminCaptureActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PublicGetData rspInfo = new Gson().fromJson(jsonStr, PublicGetData.class);
                        if (rspInfo.error_code.equals("0")) {

                            // The returned user keeps the current loginCode before it replaces
                            // "user_info"; the userInfo6 field itself keeps its old values for the
                            // rest of this screen.
                            UserInfo userInfo = new Gson().fromJson(rspInfo.data, UserInfo.class);
                            userInfo.loginCode = userInfo6.loginCode;
                            //保存参数到本地
                            SharedPreferences.Editor edit = adminPreferences.edit();
                            edit.putString("user_info", new Gson().toJson(userInfo));
                            edit.commit();
                            openDeviceActivity(device, devMac);
                        } else {
                            if (rspInfo.error_code.equals("7")) {
                                // Error code "7" logs the user out; other errors show the bind
                                // failure and resume scanning after one second.
                                Common.logout(AdminCaptureActivity.this, adminPreferences, tipsDialog3, rspInfo.error_message);
                            } else {
                                Common.showToast(AdminCaptureActivity.this, R.string.bind_fail, Gravity.CENTER);
                                restartPreviewDelayed(1000);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Reuses the single tipsDialog3 instance. Touching outside does not close it, so its button,
     * which dismisses it and restarts the preview after 1000 ms, is how scanning resumes after
     * every rejection.
     */
    private void showTipDialog(String tips) {

        tipsDialog3.withTitle(getString(R.string.tips)).withMessage(tips).withEffect(DialogAnimation.Fadein).setCancelableOnTouchOutside(false).withButtonText(getString(R.string.sure)).setButtonClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tipsDialog3.dismiss();
                restartPreviewDelayed(1000);
            }
        }).show();

    }
}

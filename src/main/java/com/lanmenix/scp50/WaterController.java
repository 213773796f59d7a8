/*
 * Hosts a web page for water control and bridges it to Bluetooth and the scanner. The page signals
 * the app by navigating to URLs that start with JS_CALL_URL. The WebViewClient intercepts them,
 * parseJsUrl turns the paramjson query value into a string map, and invokeWebMethod dispatches on
 * its action to the BleConnector picked from the Type extra. Replies go back through
 * connector.returnDataToH5 with a status code, data, a message and the name of a page callback.
 * Scan results and Bluetooth-enable answers arrive in onActivityResult and are forwarded the same
 * way.
 */
package com.lanmenix.scp50;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.lanmenix.bluetooth.BleConnector;
import com.lanmenix.bluetooth.UMCConnector;
import com.lanmenix.bluetooth.YTConnector;
import com.lanmenix.dao.DataAccess;
import com.lanmenix.popwindow.CommonAlertDialog;
import com.lanmenix.util.Utility;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述 控水，并且支持蓝牙和助手的控水
 */
public class WaterController extends BaseActivity implements View.OnClickListener {
    /**
     * Action names the page puts in the "action" field of paramjson; each one matches one case in
     * invokeWebMethod.
     */
    public static final String ACTION_CONNECT_BLUETOOTH = "connectBluetooth";
    public static final String ACTION_OPEN_SCAN = "openScan";
    private static final String ACTION_CLOSE_WIN = "closeWin";
    private static final String ACTION_WATER_WITH_BLUETOOTH = "waterWithBluetooth";
    private static final String ACTION_GET_DEVICE_STATUS = "getDeviceStatus";
    private static final String ACTION_TOGGLE_NAV_TOOL = "toggleNavTool";
    private static final String ACTION_FETCH_TRANSACTION_FLOW = "fetchTranscationFlow";
    private static final String ACTION_HINT_BLUETOOTH = "hintBluetooth";
    /**
     * URLs starting with this prefix are app calls, not pages, and are never loaded.
     */
    private static final String JS_CALL_URL = "com.lanmenix.h5call://?";
    private static final String ACTION_CHECK_BLUETOOTH = "checkBluetooth";
    private static final String ACTION_FETCH_CONNECT_STATE = "fetchConnectState";
    /**
     * Chosen once in onCreate from the Type extra: 100001 gives a YTConnector, 100002 a
     * UMCConnector, and any other value leaves it null.
     */
    private BleConnector connector;
    private WebView webView;
    private ImageButton scan;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.water_controller);
        setTitleParams("");
        webView = (WebView) findViewById(R.id.water_controller_web);
        scan = (ImageButton) findViewById(R.id.title_scan);
        Intent intent = getIntent();
        // Runs after webView is found, because both connectors are built with the WebView they
        // reply through; a missing Type extra counts as 100001.
        setDeviceType(intent.getIntExtra("Type", 100001));
        final String webUrl = intent.getStringExtra("Url");
        // Without a Url extra the WebView stays unconfigured, nothing is loaded and the GPS check
        // is skipped.
        if (webUrl == null) return;
        Utility.printLog(webUrl);
        WebSettings settings = webView.getSettings();
        settings.setAppCacheEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Utility.printLog("loading = " + url);
                // Returning true stops the WebView from loading the app-call URL; false lets it
                // load ordinary URLs itself.
                if (url.startsWith(JS_CALL_URL)) {
                    parseJsUrl(url);
                    return true;
                }
                return false;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // A title contained in the URL, such as the URL text itself, leaves the title bar
                // unchanged.
                if (!webUrl.contains(title))
                    setTitleParams(title);
            }
        });
        webView.loadUrl(webUrl);
        checkGPS();
    }

    /*检查GPS是否开启，未开启时只提示一次*/
    private void checkGPS() {
        /*检查是否已经提示过用户开启GPS*/
        if (DataAccess.isGpsStatusPrompted())
            return;
        Utility utility = new Utility(this);
        if (!utility.checkGPSStatus()) {
            new CommonAlertDialog(this, getString(R.string.location_not_enable), getString(R.string.location_disable_warning), true).show();
        }
        // The prompt flag is saved whether or not GPS was on, so the check runs at most once
        // across launches.
        DataAccess.saveGpsPrompt();
    }

    @Override
    public void finish() {
        // Back navigation and other finish calls step back through web history first; closeWin
        // calls super.finish to close at once.
        if (webView.canGoBack())
            webView.goBack();
        else
            super.finish();
    }

    private void setDeviceType(int deviceType) {
        if (deviceType == 100001)
            connector = new YTConnector(webView);
        else if (deviceType == 100002)
            connector = new UMCConnector(webView);
    }

    /**
     * 解析web传递给Android的数据
     */
    private void parseJsUrl(String url) {
        Uri uri = Uri.parse(url);
        // The call data is the single paramjson query value, a JSON object.
        String paramJson = uri.getQueryParameter("paramjson");
        try {
            invokeWebMethod(parseParams(paramJson));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 解析参数
     */
    private HashMap<String, String> parseParams(String jsonString) throws JSONException {
        JSONObject json = new JSONObject(jsonString);
        Iterator<String> iterator = json.keys();
        HashMap<String, String> paramMap = new HashMap<>();
        while (iterator.hasNext()) {
            String key = iterator.next();
            // getString turns a numeric value such as 1 into the text "1", so it still matches the
            // equals checks in invokeWebMethod.
            String value = json.getString(key);
            paramMap.put(key, value);
        }
        return paramMap;
    }

    private void invokeWebMethod(HashMap<String, String> json) {
        // Calls without an action, or with an action no case matches, are ignored.
        String action = json.get("action");
        if (action == null)
            return;
        switch (action) {
            case ACTION_CLOSE_WIN:
                super.finish();
                break;
            case ACTION_HINT_BLUETOOTH:/*提示打开蓝牙*/
                connector.openBleAdapter(this);
                break;
            case ACTION_CONNECT_BLUETOOTH:/*连接蓝牙*/
                String permit = json.get("Type");
                String bleAddress = json.get("BleID");
                // Type "1" asks to connect to BleID; any other value, or none, closes the current
                // connection.
                if (permit != null && permit.equals("1")) {
                    onConnected(bleAddress);
                } else
                    connector.close(this);
                break;
            case ACTION_WATER_WITH_BLUETOOTH: /*蓝牙控水*/
                connector.openValve(json);
                break;
            case ACTION_OPEN_SCAN:/*打开扫码*/
                startScan();
                break;
            case ACTION_GET_DEVICE_STATUS:
                // The account number of the logged-in user is added to the map before it is handed
                // to the connector.
                json.put("AccNum", DataAccess.getAccNum());/*获取设备状态*/
                connector.getStatus(json);
                break;
            case ACTION_TOGGLE_NAV_TOOL:
                String visible = json.get("Type");
                // INVISIBLE hides the scan button but keeps its place in the title bar.
                scan.setVisibility(visible != null && visible.equals("1") ? View.VISIBLE : View.INVISIBLE);
                break;
            case ACTION_FETCH_TRANSACTION_FLOW:/*获取消费流水*/
                connector.getDealRec(json);
                break;
            case ACTION_CHECK_BLUETOOTH:/*校验蓝牙是否可用*/
                boolean enable = connector.isBluetoothEnable();
                // checkBluetooth answers 1 or 0, while fetchConnectState answers 1 or 2, the same
                // 2 that onDestroy sends for a disconnect.
                String isOpen = enable ? "1" : "0";
                String msg = enable ? getString(R.string.ble_enabled) : getString(R.string.ble_not_enable);
                connector.returnDataToH5(isOpen, "", msg, "checkBluetoothCB");
                break;
            case ACTION_FETCH_CONNECT_STATE:
                boolean isConnected = connector.isConnected();
                String state = isConnected ? "1" : "2";
                String desc = isConnected ? getString(R.string.bluetooth_connected) : getString(R.string.bluetooth_disconnected);
                connector.returnDataToH5(state, "", desc, "connectStateCallback");
                break;
        }
    }

    /**
     * Accepts only a 12-character address. It replies 0 for a bad address and 1 when already
     * connected to that address. A connection to any other device is closed before the new one is
     * opened.
     */
    private void onConnected(String address) {
        /*如果蓝牙ID不符合要求，就返回错误*/
        if (address == null || address.length() != 12) {  /*不合规范的BluetoothAddress*/
            connector.returnDataToH5("0", "", getString(R.string.bluetooth_id_error), "sendBleResult");
        } else {
            if (connector.isConnected()) {/*判断是否已经连接*/
                /*如果已经连接，继续判断是否是上次连接的设备*/
                if (address.equals(connector.getAddress()))
                    connector.returnDataToH5("1", "", getString(R.string.ble_connected), "sendBleResult");
                else {
                    /*如果不是上次连接的设备，直接断开，重新连接*/
                    connector.close(this);
                    connector.connect(this, address);
                }
            } else
                connector.connect(this, address);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The page is told the link is down before the connection is closed.
        connector.returnDataToH5("2", "", getString(R.string.bluetooth_disconnected), "sendBleResult");
        connector.close(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 comes from startScan. Every other code is treated as the answer to the
        // Bluetooth-enable prompt, sent as 1 on RESULT_OK and 0 otherwise.
        switch (requestCode) {
            case 1:
                // A cancelled scan sends nothing to the page; a scan that returns without a "data"
                // string reports failure.
                if (resultCode == RESULT_OK) {
                    String result = data.getStringExtra("data");
                    if (result == null) {
                        connector.returnDataToH5("0", "", getString(R.string.scan_failed), "sendScanInfo");
                        break;
                    } else
                        connector.returnDataToH5("1", result, getString(R.string.scan_success), "sendScanInfo");
                }
                break;
            default:/*回调设备打开*/
                if (resultCode == RESULT_OK) {
                    connector.returnDataToH5("1", "", getString(R.string.ble_enabled), "hintBluetoothCB");
                } else {
                    connector.returnDataToH5("0", "", getString(R.string.user_refuse_open_ble), "hintBluetoothCB");
                }
                break;
        }
    }

    private void startScan() {
        Intent intent = new Intent(this, Scan.class);
        intent.putExtra("data", 1);
        // Request code 1 is what onActivityResult uses to tell scan results apart from other
        // results.
        startActivityForResult(intent, 1);
    }

    @Override
    public void onClick(View v) {
        // Every click handled here starts a scan, whichever view it came from.
        startScan();
    }
}

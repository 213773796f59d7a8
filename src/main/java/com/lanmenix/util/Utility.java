/*
 * Gathers helpers used by the screens. A worker-thread runner delivers its results back on the
 * main thread through ResultHandler. Accessors parse the cached server replies held by DataAccess
 * with XmlParser. The class also holds one shared toast and progress dialog, the result screens,
 * and device and network queries. startThread runs a listener's onCommunication off the main
 * thread, then posts a message that calls onSucceed or onFailed on the main thread. getH5Address
 * fetches a page address on its own thread and routes its errors back through the same handler.
 */
package com.lanmenix.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.lanmenix.biometric.BiometricManager;
import com.lanmenix.dao.DataAccess;
import com.lanmenix.interfaces.OnCommunicationListener;
import com.lanmenix.popwindow.CommonAlertDialog;
import com.lanmenix.scp50.FailedActivity;
import com.lanmenix.scp50.R;
import com.lanmenix.scp50.SCP50Application;
import com.lanmenix.scp50.SuccessActivity;
import com.lanmenix.scp50.Web;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Utility implements CommonAlertDialog.OnConfirmListener {

    public static final String LOGIN_TYPE_PASSWORD = "1";
    /**
     * Holds the id of the latest thread from startThread. It is -1 until one starts, and worker
     * threads post their results only when it is not -1.
     */
    private long threadId = -1;
    public static final int WEB_SCAN = 1;
    public static final int REC_SUM_CODE = 241;
    public static final int REC_DETAIL_CODE = 242;
    private Context mContext;
    private Toast toast;
    /**
     * Created only when the constructor runs on the main looper, so anything posted to it is
     * handled on the main thread.
     */
    private ResultHandler handler;
    public static final String LOGIN_TYPE_PWD_AND_CODE = "3";
    public static final String EXIT_ACTION = "easytongExit";
    private static final String TAG = "com.lanmenix.easytong";
    /**
     * Built on the first showProgressDialog call and reused after that.
     */
    private AlertDialog progressDialog;

    /**
     * Rounds to the nearest pixel: 10 dp at density 2.75 gives 27.5 + 0.5 = 28.0, which casts to
     * 28.
     */
    public static int dp2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Uses the same rounding as dp2px, but scaledDensity also includes the user's font-size
     * setting.
     */
    public static int sp2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (dpValue * scale + 0.5f);
    }

    public Utility(Context context) {
        mContext = context;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            handler = new ResultHandler();
        }
    }

    /**
     * Runs one listener's onCommunication on a worker thread, then posts the outcome to handler.
     * arg1 carries the code so one listener can tell several requests apart.
     */
    private class CommunicationThread extends Thread {

        private OnCommunicationListener listener;            //通信监听器
        private int mCode;       //通信码，区分通信处理内容

        CommunicationThread(OnCommunicationListener listener, int code) {
            mCode = code;
            this.listener = listener;
        }

        @Override
        public void run() {
            super.run();
            boolean succeed = listener.onCommunication(mCode);
            // threadId is assigned in startThread before start(), so this check holds for every
            // thread started there.
            if (threadId != -1) {
                Message message = handler.obtainMessage();
                message.obj = listener;
                message.arg1 = mCode;
                if (succeed) {
                    // what 1 means success and -1 failure; ResultHandler also uses -2 for error
                    // text from showGetError.
                    message.what = 1;
                } else {
                    message.what = -1;
                }
                message.sendToTarget();
            }
        }
    }

    /**
     * onCommunication runs on the new thread and so must not touch views; onSucceed or onFailed
     * then runs on the main thread.
     */
    public void startThread(OnCommunicationListener listener, int code) {
        CommunicationThread thread = new CommunicationThread(listener, code);
        threadId = thread.getId();
        thread.start();
    }

    /**
     * Uses code 0 for callers that start only one kind of request.
     */
    public void startThread(OnCommunicationListener listener) {
        startThread(listener, 0);
    }

    private class ResultHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // what -2 carries a String in obj rather than a listener, so it is handled before the
            // listener cast below.
            if (msg.what == -2) {// 网页错误
                String data = (String) msg.obj;
                showToast(data);
                return;
            }
            OnCommunicationListener listener = (OnCommunicationListener) msg.obj;
            if (msg.what == -1) {
                listener.onFailed(msg.arg1);
            } else {
                listener.onSucceed(msg.arg1);
            }
        }

    }

    public void showToast(CharSequence msg) {
        // One Toast is reused, so quick successive messages replace the text instead of queueing
        // several toasts.
        if (toast == null) {
            toast = Toast.makeText(mContext, msg, Toast.LENGTH_SHORT);
        } else {
            toast.setText(msg);
        }
        toast.show();
    }

    public static void printLog(String msg) {
    }
    /**
     * put the account number in the params of json format
     *
     * @return json format object
     */
    public static String getUrlParams() {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("IDNo", DataAccess.getAccNum());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonData.toString();
    }

    /**
     * 将json格式的参数加密转换为string
     *
     * @return json格式的Zy_Data
     */
    static String getUmcParams() {
        JSONObject jsonData = new JSONObject();
        String zyData = "";
        try {
            // Both ids must parse as decimal integers. A NumberFormatException, like any failure
            // below, is caught, and the method then returns "".
            jsonData.put("accNum", Integer.parseInt(DataAccess.getAccNum()));
            jsonData.put("epid", Integer.parseInt(DataAccess.getDefaultCardID()));
            // The JSON text goes through Encrypt.desEncrypt with the fixed arguments, is then
            // URL-encoded as UTF-8, and is wrapped as {"zy_data": ...}.
            String encryptStr = Encrypt.desEncrypt(jsonData.toString(),
                    "DES_KEY_PLACEHOLDER", "00000000");
            zyData = URLEncoder.encode(encryptStr, "utf-8");
            JSONObject jo = new JSONObject();
            jo.put("zy_data", zyData);
            return jo.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 获取msg
     *
     * @return 数据请求结果
     */
    public String getMsg() {
        // The message is static in XmlParser, so it holds whatever the latest parse from any
        // parser, or setMsg, left there.
        return XmlParser.getMsg();
    }

    public void showErrorMsg() {
        showToast(XmlParser.getMsg());
    }

    /**
     * 使用http请求数据
     *
     * @param address 请求地址
     * @param params  请求参数
     * @return 是否请求成功
     */
    public boolean request(String address, String params) {
        HttpRequest httpRequest = new HttpRequest(mContext, address);
        // Returns HttpRequest's success flag. After a true result, getAccInfo reads the reply
        // fields through getBasicField.
        return httpRequest.request(params);
    }

    public void showProgressDialog() {
        if (progressDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            progressDialog = builder.create();
            // show() comes before setContentView because an AlertDialog installs its own content
            // when first shown, which would replace a layout set earlier.
            progressDialog.show();
            // Not cancelable, so back presses and outside taps leave it showing until
            // dismissProgressDialog is called.
            progressDialog.setCancelable(false);
            Window window = progressDialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams attributes = window.getAttributes();
                window.setAttributes(attributes);
                window.setContentView(R.layout.progress_dialog);
                // The transparent window background leaves only the progress_dialog layout
                // visible.
                window.setBackgroundDrawableResource(android.R.color.transparent);
            }
        } else if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    public void dismissProgressDialog() {
        // Does nothing before the first showProgressDialog call or when the dialog is already
        // hidden.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public String getRandomNum() {
        // Reads the Random field from the cached GetRandomNumber reply, and gives null when none
        // is cached.
        return getBasicField("GetRandomNumber", "Random");
    }

    /**
     * get the value of the specific basic field
     *
     * @param address       request address
     * @param accBasicField the key of the field
     * @return the field value
     */
    public String getBasicField(String address, String accBasicField) {
        XmlParser parser = new XmlParser(address);
        String result;
        // DataAccess keeps login replies separately, so AccountLogin reads that store while every
        // other address reads the reply cached under its own name. Each call parses the reply
        // again, which repeats XmlParser's side effects, such as saving data on code 1 and
        // updating the shared message.
        if (address.equals("AccountLogin")) {
            result = DataAccess.getLoginResult();
        } else {
            result = DataAccess.getRequestResult(address);
        }
        // A null or "" cached reply gives null. Otherwise the parser returns "" when the reply had
        // no plain fields, and null when only this key is missing.
        if (result != null && !result.equals("")) {
            parser.parser(result);
            return parser.getBasicField(accBasicField);
        }
        return null;
    }

    /**
     * get the mobile device ID
     *
     * @return the mobile device ID
     */
    public String getDeviceID() {
        return Settings.System.getString(mContext.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * get the application parameters in the xml
     * result format: XML
     *
     * @param address xml address
     * @param list    application parameters
     */
    public void getMultiterm(String address, ArrayList<HashMap<String, String>> list) {
        // Parses the cached reply and appends its root Table entries to the caller's list, which
        // is not cleared first. A missing or malformed reply leaves the list unchanged and sets
        // the shared message to the data-error text.
        XmlParser parser = new XmlParser(address);
        parser.parser(DataAccess.getRequestResult(address));
        parser.getMultiterm(list);
    }

    /**
     * Appends one map per Row; getRowTables fills its lists in the same Row order, so the two
     * results pair up by index.
     */
    public void getRows(String address, ArrayList<HashMap<String, String>> rows) {
        XmlParser parser = new XmlParser(address);
        parser.parser(DataAccess.getRequestResult(address));
        parser.getRows(rows);
    }

    public void getRowTables(String address, ArrayList<ArrayList<HashMap<String, String>>> rowTables) {
        XmlParser parser = new XmlParser(address);
        parser.parser(DataAccess.getRequestResult(address));
        parser.getRowTables(rowTables);
    }

    /**
     * get the CardAccNum
     *
     * @return the CardAccNum
     */
    public String getCardAccNum() {
        // Parsing with address AccountLogin also saves the login code again, and saves the account
        // number again when the code is "1".
        XmlParser parser = new XmlParser("AccountLogin");
        parser.parser(DataAccess.getLoginResult());
        return parser.getBasicField("CardAccNum");
    }

    /**
     * result of the operation is succeed
     *
     * @param title the title of the result
     * @param msg   the content of the result
     */
    public void optSuccess(String title, String msg) {
        Intent intent = new Intent(mContext, SuccessActivity.class);
        intent.putExtra("Title", title);
        intent.putExtra("Msg", msg);
        mContext.startActivity(intent);
    }

    /**
     * result of the operation is failed
     *
     * @param title the title of the result
     * @param msg   the content of the result
     */
    public void optFailed(String title, String msg) {
        Intent intent = new Intent(mContext, FailedActivity.class);
        intent.putExtra("Title", title);
        intent.putExtra("Msg", msg);
        mContext.startActivity(intent);
    }

    public static String getResString(int id) {
        return SCP50Application.getContext().getString(id);
    }

    /**
     * 退出应用
     */
    public void exitAPP() {
        // Only broadcasts EXIT_ACTION; closing screens is left to any receivers registered for
        // that action.
        mContext.sendBroadcast(new Intent(EXIT_ACTION));
    }

    /**
     * 查询指纹状态
     *
     * @return P50指纹状态码
     */
    public int fingerPrintStatus() {
        return new BiometricManager(mContext, null).getBiometricStatus();
    }

    /**
     * 获取机器型号
     *
     * @return 机器型号
     */
    public String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * 获取系统版本号
     *
     * @return 系统版本号
     */
    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * 获取联网方式
     *
     * @return 联网方式
     */
    public String getNetType() {
        // Result codes: "0" means no usable or unknown network, "5" means Wi-Fi, and "2", "3" and
        // "4" mean 2G, 3G and LTE mobile data.
        ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        String type = "0";
        if (manager == null) {
            return type;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info == null || !info.isAvailable()) {     // 当前网络不可用
            return type;
        }
        // type becomes "5" here but is not returned yet, so a connected mobile network below can
        // still change the answer.
        NetworkInfo wifiInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiInfo != null) {
            NetworkInfo.State state = wifiInfo.getState();
            if (state != null && (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING)) {
                type = "5";    //wifi上网
            }
        }
        NetworkInfo mobileInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (mobileInfo == null) {
            return type;
        }
        NetworkInfo.State mobileState = mobileInfo.getState();
        if (mobileState == null) {
            return type;
        }
        if (mobileState == NetworkInfo.State.CONNECTED || mobileState == NetworkInfo.State.CONNECTING) {
            // The subtype comes from the active network, not from mobileInfo. When it is none of
            // the listed values, the default branch decides by the mobile subtype name. It returns
            // "3" for the three 3G names, and otherwise returns type, which is "5" if Wi-Fi was
            // seen connected.
            int networkType = info.getSubtype();
            switch (networkType) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return "2";  //2G移动数据上网
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    return "3";  //3G移动数据上网
                case TelephonyManager.NETWORK_TYPE_LTE:
                    return "4";  //4G移动数据上
                default:
                    String subtypeName = mobileInfo.getSubtypeName();
                    if (subtypeName.equalsIgnoreCase("TD-SCDMA")
                            || subtypeName.equalsIgnoreCase("WCDMA")
                            || subtypeName.equalsIgnoreCase("CDMA2000")) {
                        return "3";  //3G移动数据上网
                    } else {
                        return type;  // 未知网络
                    }
            }
        }
        return type;
    }

    /**
     * 检测GPS、位置网络(互联网)是否开启
     *
     * @return true-其中一个已开启
     */
    public boolean checkGPSStatus() {
        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return false;
        }
        // The result is true when either the GPS or the network location provider is enabled, and
        // false when the location service is unavailable.
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        return gps || network;
    }

    /**
     * 判断是否需要更新密码或者是否需要设置密保
     *
     * @return true-结果正常
     */
    public boolean getAccInfo() {
        // On success, copies IsDefaultPWD and QuestionSetted into DataAccess. A field absent from
        // the reply leaves its stored value unchanged.
        boolean result = request("GetAccInfo", Command.getAccInfoCommand(DataAccess.getAccNum()));
        if (result) {
            String isPwdDefault = getBasicField("GetAccInfo", "IsDefaultPWD");
            String securityStatus = getBasicField("GetAccInfo", "QuestionSetted");
            if (isPwdDefault != null) {
                DataAccess.setIsPwdDefault(isPwdDefault);
            }
            if (securityStatus != null) {
                DataAccess.setSecurityStatus(securityStatus);
            }
        }
        return result;
    }

    /**
     * 检查是否升级新版本APP
     * 已升级到新版则卸载
     */
    private static final String OLD_APP_ID = "com.lanmenix.smartandroid_standard";
    public void checkOldAPP(){
        PackageManager manager = mContext.getPackageManager ();
        try {
            // This throws NameNotFoundException when the old package is absent, which is the
            // normal no-prompt path. GET_UNINSTALLED_PACKAGES also finds the package when it was
            // removed but its data was kept. Confirming the dialog reaches onConfirm, which opens
            // the uninstall screen.
            manager.getApplicationInfo(OLD_APP_ID, PackageManager.GET_UNINSTALLED_PACKAGES);
            CommonAlertDialog dialog = new CommonAlertDialog(mContext,
                    "卸载旧版APP", "您已经升级到新版本APP，建议卸载旧版本APP，是否立即卸载？",
                    false);
            dialog.setOnConfirmListener(this);
            dialog.show();
        } catch (PackageManager.NameNotFoundException  e) { //没有
            printLog("未安装旧版APP");
        }
    }

    @Override
    public void onConfirm() {
        uninstallAPP();
    }

    private void uninstallAPP(){
        Uri packageUrl = Uri.fromParts("package", OLD_APP_ID, null);
        // A package: URI with ACTION_DELETE opens the system uninstall prompt for that package,
        // and the user still confirms there.
        Intent intent = new Intent(Intent.ACTION_DELETE, packageUrl);
        mContext.startActivity(intent);
    }

    /**
     * Runs on getH5Address's worker thread. A reply such as {"code":1,"data":"<url>"} opens Web
     * with that Url extra. Any other code shows the reply's msg, and a null reply or bad JSON
     * shows a network error.
     */
    private void getAddress(String result) {
        if (result == null) {
            showGetError("网络错误");
            return;
        }
        try {
            JSONObject jo = new JSONObject(result);
            int code = jo.getInt("code");
            if (code == 1) {
                String url = jo.getString("data");
                Intent intent = new Intent(mContext, Web.class);
                intent.putExtra("Url", url);
                mContext.startActivity(intent);
            } else {
                String msg = jo.getString("msg");
                showGetError(msg);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            showGetError("网络错误");
        }
    }

    private static String encodeParam(String value) {
        // null becomes "", so a missing value gives an empty query parameter rather than the text
        // null.
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "utf-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    private void showGetError(String msg) {
        // Posts the text as what -2 so that ResultHandler shows the toast on the main thread,
        // since the callers run on a worker thread.
        Message message = handler.obtainMessage();
        message.obj = msg;
        message.what = -2;
        message.sendToTarget();
    }

    /**
     * 获取H5应用的Address
     */
    public void getH5Address(final String EPID, final String jumpMod) {
        // The field lookup, the GET request and getAddress all run on this new thread, not on the
        // caller's.
        new Thread(()->{
            String perCode = getBasicField("GetAccInfo", "PersonID");
            // Each value is URL-encoded, so EPID "12" with jumpMod "a b" gives
            // "JumpMod=a+b&...&Epid=12". PerCode is empty when no GetAccInfo reply is cached.
            String data = "/h5/h5FunctionList?"
                    + "JumpMod=" + encodeParam(jumpMod)
                    + "&AccNum=" + encodeParam(DataAccess.getAccNum())
                    + "&PerCode=" + encodeParam(perCode)
                    + "&Epid=" + encodeParam(EPID);
            String url = DataAccess.getServerAddress() + data;
            String code = HttpRequest.requestGet(url);
            getAddress(code);
        }
        ).start();
    }

}

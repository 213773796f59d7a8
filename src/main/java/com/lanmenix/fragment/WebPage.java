/*
 * Hosts a WebView that loads an H5 page, whose address is fetched from the server on a background
 * thread, and bridges that page to native features. The page calls native code by navigating to
 * URLs with the bridge prefix. The WebViewClient intercepts these, turns their paramjson query
 * parameter into a string map and dispatches on its action field to scanning, picture picking,
 * brightness, app version or status bar color. Results go back to the page by loading
 * javascript:native.<function>(json) URLs that carry a code, msg and data object. A picture can be
 * requested by the page's file input, whose callback is held until onActivityResult or the
 * selector's dismissal answers it, or by the bridge action, in which case the picture returns
 * Base64-encoded.
 */
package com.lanmenix.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lanmenix.dao.DataAccess;
import com.lanmenix.interfaces.OnPictureSelectorDismissListener;
import com.lanmenix.interfaces.PictureSelectTypeListener;
import com.lanmenix.popwindow.PictureTypeSelector;
import com.lanmenix.scp50.R;
import com.lanmenix.scp50.Scan;
import com.lanmenix.util.BitmapManager;
import com.lanmenix.util.HttpRequest;
import com.lanmenix.util.Utility;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class WebPage extends Fragment implements PictureSelectTypeListener, View.OnClickListener, OnPictureSelectorDismissListener {
    /**
     * Action names are compared with the "action" value from paramjson; ACTION_OPEN_SCAN and
     * ACTION_OPEN_UPLOAD_IMG also serve as Intent actions that route native results in callBackH5.
     */
    private static final String ACTION_OPEN_UPLOAD_IMG = "openUploadImg";
    public static final String ACTION_OPEN_SCAN = "openScan";
    private static final String SET_NATIVE_HEAD_COLOR = "setNativeHeadColor";

    private static final String ACTION_UP_BRIGHTNESS = "upBrightness";
    private static final String ACTION_RE_BRIGHTNESS = "reBrightness";
    private static final String ACTION_GET_APP_VERSION = "getAppVersion";

    private static final String JS_CALL_URL = "com.lanmenix.h5call://?";

    private TextView titleText;
    /**
     * Address returned by the server in getAddress; null until then, and onReceivedTitle ignores
     * titles while it is null.
     */
    private String url;

    // URL of the page currently being loaded
    private String startUrl;

    private WebView webView;
    private static final int CAMERA_PHOTO = 1;

    /**
     * Pending file-chooser callback from the page; it is set in onShowFileChooser and set back to
     * null each time it is answered.
     */
    private ValueCallback<Uri[]> mUploadMessageForAndroid5;
    private PictureTypeSelector pictureTypeSelector;
    private Activity activity;
    /**
     * Output Uri created by BitmapManager.takePic; the capture result is read from here, not from
     * the returned Intent.
     */
    private Uri cameraPicUri;
    /**
     * Window brightness saved when the view is built; reBrightness restores it, and setScreenLight
     * compares against it to choose the keep-screen-on flag.
     */
    private float brightness;
    private Utility utility;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        utility = new Utility(getContext());
        View view = inflater.inflate(R.layout.web, container, false);

        // Read before the page can send upBrightness, so the saved value is the window's own
        // setting.
        brightness = activity.getWindow().getAttributes().screenBrightness;

        webView = (WebView) view.findViewById(R.id.web_view);
        ImageButton back = (ImageButton) view.findViewById(R.id.title_back);
        titleText = (TextView) view.findViewById(R.id.title_text);

        WebSettings settings = webView.getSettings();
        settings.setAppCacheEnabled(true);// 开启缓存
        settings.setDomStorageEnabled(true); //开启DOM缓存
        settings.setDatabaseEnabled(true); //开启数据库缓存
        // Needed because every reply to the page is delivered by loading a javascript: URL.
        settings.setJavaScriptEnabled(true);// 开启JavaScript
        settings.setAllowFileAccess(true); // 允许访问文件

        back.setOnClickListener(this);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Utility.printLog("loading = " + url);
                // Returning true for bridge URLs keeps the WebView from trying to navigate to the
                // custom scheme.
                if (url.startsWith(JS_CALL_URL)) {
                    parseJsUrl(url);
                } else {
                    // A request for the URL that most recently started loading is reloaded
                    // explicitly in this view and consumed; any other URL gets the default
                    // handling.
                    if (startUrl != null && startUrl.equals(url)) {
                        view.loadUrl(url);
                        return true;
                    }
                    return super.shouldOverrideUrlLoading(view, url);
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Remembered so shouldOverrideUrlLoading can recognize a repeat request for the
                // same page.
                startUrl = url;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                if (url == null) {
                    return;
                }

                // A title that is a substring of the server-given url, such as the url itself, is
                // not shown in the header.
                if (!url.contains(title)) {
                    setTitleParams(title);
                }
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Returning true tells the WebView this code handles the chooser; the callback
                // waits for the user's pick or cancel.
                mUploadMessageForAndroid5 = filePathCallback;
                pictureTypeSelector.show();
                return true;
            }
        });

        pictureTypeSelector = new PictureTypeSelector(getContext(), this);
        pictureTypeSelector.setOnPictureSelectorDismissListener(this);

        // Starts the background request whose answer loads the page; until then the WebView stays
        // empty.
        getH5Address();
        return view;
    }

    /**
     * If paramjson is not valid JSON, the exception is printed and nothing is sent back to the
     * page.
     */
    private void parseJsUrl(String jsUrl) {
        Uri uri = Uri.parse(jsUrl);
        String paramjson = uri.getQueryParameter("paramjson");
        try {
            HashMap<String, String> stringHashMap = parseParams(paramjson);
            invokeWebMethod(stringHashMap);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies each top-level key into a String map; getString converts non-string values, so
     * {"action":"setNativeHeadColor","colorText":1} yields colorText "1".
     */
    private HashMap<String, String> parseParams(String paramjson) throws JSONException {
        JSONObject object = new JSONObject(paramjson);
        Iterator<String> keys = object.keys();

        HashMap<String, String> map = new HashMap<>();
        while (keys.hasNext()) {
            String next = keys.next();
            String string = object.getString(next);
            map.put(next, string);
        }
        return map;
    }

    /**
     * A missing action or one that matches no case does nothing.
     */
    private void invokeWebMethod(HashMap<String, String> params) {
        String action = params.get("action");
        if (action == null) {
            return;
        }

        switch (action) {
            case ACTION_OPEN_SCAN:
                startScan();
                break;

            case ACTION_OPEN_UPLOAD_IMG:
                pictureTypeSelector.show();
                break;

            case ACTION_UP_BRIGHTNESS:
                // A fixed 0.8 differs from the saved brightness unless the two are equal, so
                // setScreenLight also keeps the screen on.
                setScreenLight(0.8f);
                break;

            case ACTION_RE_BRIGHTNESS:
                setScreenLight(brightness);
                break;

            case ACTION_GET_APP_VERSION:
                sendVersion();
                break;

            // colorBg is a hex color without '#', which setWindowStatusBarColor prepends;
            // colorText "1" selects dark status bar icons.
            case SET_NATIVE_HEAD_COLOR: {
                String colorBg = params.get("colorBg");
                String colorText = params.get("colorText");
                setWindowStatusBarColor(colorBg, colorText);
                break;
            }
        }
    }

    /**
     * Only the scan and image actions produce a reply; any other action is dropped.
     */
    private void callBackH5(Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return;
        }

        switch (action) {
            case ACTION_OPEN_SCAN:
                optScanResult(intent);
                break;
            case ACTION_OPEN_UPLOAD_IMG:
                optImgResult(intent);
                break;
        }
    }

    /**
     * The scanned text is always reported with code "1" through native.sendScanInfo.
     */
    private void optScanResult(Intent intent) {
        String data = intent.getStringExtra("data");
        String jsonResult = getJsonResult("1", data, getString(R.string.scan_success));
        if (jsonResult != null) {
            webView.loadUrl("javascript:native.sendScanInfo(" + jsonResult + ")");
        }
    }

    private void optImgResult(Intent intent) {
        Uri data = intent.getParcelableExtra("data");
        Bitmap bitmap = BitmapManager.getBitmapBySample(getContext(), data);
        // A null bitmap is reported to the page with code "2" and empty data through sendImgInfo.
        if (bitmap == null) {
            returnDataToH5("2", "", getString(R.string.get_pic_failed), "sendImgInfo");
            return;
        }

        byte[] bytes = BitmapManager.bitmapToArray(bitmap);
        // Base64.DEFAULT inserts line breaks, but JSONObject escapes them, so the javascript: call
        // remains a single expression.
        returnDataToH5("1", Base64.encodeToString(bytes, Base64.DEFAULT), getString(R.string.get_pic_success), "sendImgInfo");
    }

    private void sendVersion() {
        // The version string is a fixed literal, not read from the installed package.
        returnDataToH5("1", "5.1.20.0909", getString(R.string.get_version_success), "sendAppVersion");
    }

    /**
     * Example: code "1", data "abc" and function sendAppVersion load
     * javascript:native.sendAppVersion({"code":"1","msg":"...","data":"abc"}). When getJsonResult
     * returns null, nothing is sent.
     */
    private void returnDataToH5(String code, String data, String msg, String jsFunction) {
        String jsonResult = getJsonResult(code, data, msg);
        if (jsonResult != null) {
            webView.loadUrl("javascript:native." + jsFunction + "(" + jsonResult + ")");
        }
    }

    /**
     * Passing the saved brightness clears FLAG_KEEP_SCREEN_ON; any other value sets it. If the
     * saved value is -1.0 (follow the system), upBrightness sets 0.8 with the screen kept on, and
     * reBrightness sets -1.0 and clears the flag.
     */
    private void setScreenLight(float brightness) {
        WindowManager.LayoutParams attributes;
        Window window = activity.getWindow();
        if (brightness == this.brightness) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        attributes = window.getAttributes();
        attributes.screenBrightness = brightness;
        window.setAttributes(attributes);
    }

    /**
     * @param pictureType 1 相机
     *                    2 相册
     */
    @Override
    public void onTypeChosen(int pictureType) {
        // The camera path checks permission first; if a request was needed, capture starts from
        // onRequestPermissionsResult.
        if (pictureType == 1) {
            if (checkPermission()) {
                cameraPicUri = BitmapManager.takePic(this);
            }
        } else {
            // Any type other than 1 opens the gallery.
            BitmapManager.choosePic(this);
        }
    }

    private static final int CAMERA_PERMISSION = 1;

    private boolean checkPermission() {
        // Runtime permissions exist only from Android M; on older versions the camera permission
        // is granted at install.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        if (activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION);
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, matching the single CAMERA permission asked for in
        // checkPermission. A denial reaches the page as code "2" through sendImgInfo.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            cameraPicUri = BitmapManager.takePic(this);
        } else {
            returnDataToH5("2", "", getString(R.string.camera_permission), "sendImgInfo");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            Uri imgUri = null;

            switch (requestCode) {
                // Request code 1 is the scan started by startScan; its result Intent is given the
                // scan action so callBackH5 forwards the scanned text.
                case 1:
                    data.setAction(ACTION_OPEN_SCAN);
                    callBackH5(data);
                    return;

                case BitmapManager.TYPE_CAPTURE:
                    imgUri = cameraPicUri;
                    break;

                case BitmapManager.TYPE_IMAGE:
                    imgUri = data.getData();
                    break;
            }

            // A pending chooser callback receives the Uri directly; otherwise the picture came
            // from the openUploadImg bridge action and returns as Base64 through callBackH5.
            if (imgUri != null && mUploadMessageForAndroid5 != null) {
                mUploadMessageForAndroid5.onReceiveValue(new Uri[]{imgUri});
                mUploadMessageForAndroid5 = null;
            } else {
                Intent intent = new Intent(ACTION_OPEN_UPLOAD_IMG);
                intent.putExtra("data", imgUri);
                callBackH5(intent);
            }
        } else {
            // On cancel or failure, a pending chooser is still answered with null, because the
            // WebView waits for every chooser callback to be answered.
            if (mUploadMessageForAndroid5 != null) {
                mUploadMessageForAndroid5.onReceiveValue(null);
                mUploadMessageForAndroid5 = null;
            }
        }
    }

    /**
     * Returns null only if JSONObject.put fails; callers then skip the JavaScript call.
     */
    private String getJsonResult(String code, String data, String msg) {
        try {
            JSONObject object = new JSONObject();
            object.put("code", code);
            object.put("msg", msg);
            object.put("data", data);
            return object.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    private void startScan() {
        Intent intent = new Intent(getContext(), Scan.class);
        // Extra "data" = 1 is read by Scan; startActivityForResult's code 1 is matched in
        // onActivityResult.
        intent.putExtra("data", 1);
        startActivityForResult(intent, 1);
    }

    public void setWindowStatusBarColor(String colorBg, String colorText) {
        // setStatusBarColor needs Lollipop and the FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag; the
        // light-status-bar flag needs M.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor("#" + colorBg));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                View view = window.getDecorView();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                // "1" selects dark icons for a light background; any other value sets the
                // visibility flags to 0, which also clears every other system UI flag.
                if (colorText.equals("1")) {
                    view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                } else {
                    view.setSystemUiVisibility(0);
                }
            }
        }
    }

    @Override
    public void onPictureSelectorDismiss() {
        // Answers any pending chooser with null and clears it, so the page's file input is not
        // left waiting.
        if (mUploadMessageForAndroid5 != null) {
            mUploadMessageForAndroid5.onReceiveValue(null);
            mUploadMessageForAndroid5 = null;
        }
    }

    /**
     * Runs on the request thread. Parsing happens there, while the url assignment, page load and
     * toast are posted to the UI thread, where WebView and views must be used. Code 1 means data
     * holds the H5 address; any other code shows msg.
     */
    private void getAddress(String response) {
        if (response == null) {
            return;
        }
        try {
            final JSONObject object = new JSONObject(response);
            final int code = object.getInt("code");
            activity.runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (code == 1) {
                                    url = object.getString("data");
                                    Utility.printLog("url = " + url);
                                    webView.loadUrl(url);
                                } else {
                                    utility.showToast(object.getString("msg"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
            );
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void getH5Address() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The request runs on a new thread and hands its raw response, possibly null, to
                // getAddress, which switches back to the UI thread.
                String perCode = utility.getBasicField("GetAccInfo", "PersonID");
                String url = DataAccess.getServerAddress() + "/h5/h5FunctionList?JumpMod=bill"
                        + "&AccNum=" + DataAccess.getAccNum()
                        + "&PerCode=" + perCode
                        + "&Epid=" + DataAccess.getDefaultCardID();

                String response = HttpRequest.requestGet(url);
                getAddress(response);
            }
        }).start();
    }

    /**
     * Called from onReceivedTitle to show the page's title in the header.
     */
    public void setTitleParams(String title) {
        titleText.setText(title);
    }

    @Override
    public void onClick(View v) {
        // The header back button steps back through the WebView's history; with no history, goBack
        // does nothing.
        webView.goBack();
    }
}

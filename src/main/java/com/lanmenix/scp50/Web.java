/*
 * Hosts a WebView page, loaded from the "Url" intent extra, and bridges it to native features. The
 * page asks for native work by navigating to URLs that begin with JS_CALL_URL. The "paramjson"
 * query of such a URL is parsed into a string map, and its "action" picks scanning, image picking,
 * closing, brightness, version or status-bar colour. Results go back to the page by loading
 * "javascript:native.<method>(json)" URLs that carry {code, msg, data} objects. Image picking
 * serves both HTML file inputs, through the pending mUploadMessageForAndroid5 callback, and the
 * openUploadImg action. Scanner, camera and gallery results all come back through
 * onActivityResult, which hands them to the callback or to callBackH5.
 */
package com.lanmenix.scp50;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;

import com.lanmenix.interfaces.OnPictureSelectorDismissListener;
import com.lanmenix.interfaces.PictureSelectTypeListener;
import com.lanmenix.popwindow.PictureTypeSelector;
import com.lanmenix.util.BitmapManager;
import com.lanmenix.util.Utility;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class Web extends BaseActivity implements PictureSelectTypeListener, OnPictureSelectorDismissListener {
    /**
     * Action names double as Intent actions in callBackH5, so the scan and upload results travel
     * back under the same names the page sent.
     */
    public static final String ACTION_OPEN_SCAN = "openScan";
    /**
     * Permission request code; onRequestPermissionsResult does not check it, so any permission
     * result is treated as the camera one.
     */
    private static final int CAMERA_PHOTO = 1;
    private static final String ACTION_OPEN_UPLOAD_IMG = "openUploadImg";
    private static final String ACTION_GET_APP_VERSION = "getAppVersion";
    private static final String ACTION_CLOSE_WIN = "closeWin";
    private static final String ACTION_UP_BRIGHTNESS = "upBrightness";
    private static final String ACTION_RE_BRIGHTNESS = "reBrightness";
    private static final String SET_NATIVE_HEAD_COLOR = "setNativeHeadColor";

    /**
     * Any navigation starting with this prefix is a bridge call and is consumed instead of loaded.
     */
    private static final String JS_CALL_URL = "com.lanmenix.h5call://?";

    /**
     * Pending HTML file-input callback. It is set in onShowFileChooser, answered with a URI or
     * null, then nulled so it is not answered twice.
     */
    private ValueCallback<Uri[]> mUploadMessageForAndroid5;
    private WebView webView;
    /**
     * URL of the most recent onPageStarted, compared in shouldOverrideUrlLoading.
     */
    private String startUrl;
    private PictureTypeSelector pictureTypeSelector;
    /**
     * Window brightness at creation; reBrightness restores it and setScreenLight compares against
     * it.
     */
    private float brightness;
    /**
     * Output URI from BitmapManager.takePic; it is read back on a TYPE_CAPTURE result because the
     * camera writes to it directly.
     */
    private Uri cameraPicUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web);

        // Read before any brightness change so that reBrightness can restore the original value.
        brightness = getWindow().getAttributes().screenBrightness;
        webView = findViewById(R.id.web_view);
        WebSettings webSettings = webView.getSettings();
        webSettings.setAppCacheEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);

        String url = getIntent().getStringExtra("Url");
        setTitleParams("");
        Utility.printLog("url = " + url);
        webView.loadUrl(url);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Utility.printLog("loading = " + url);
                // Returning true stops the WebView from navigating to the bridge URL.
                if (url.startsWith(JS_CALL_URL)) {
                    parseJsUrl(url);
                    return true;
                }
                // A request for the page that last started loading is reloaded inside this WebView
                // and reported as handled.
                if (startUrl != null && startUrl.equals(url)){
                    view.loadUrl(url);
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                startUrl = url;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // Here url is the captured launch URL, not the page URL; a title that is part of
                // it, such as one that echoes the URL, leaves the title bar unchanged.
                if (url == null) {
                    return;
                }
                if (!url.contains(title))
                    setTitleParams(title);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Returning true commits to answering the callback later, from onActivityResult,
                // onPictureSelectorDismiss or onDestroy.
                mUploadMessageForAndroid5 = filePathCallback;
                pictureTypeSelector.show();
                return true;
            }
        });

        // The selector reports the chosen source to onTypeChosen and a dismissal to
        // onPictureSelectorDismiss.
        pictureTypeSelector = new PictureTypeSelector(this, this);
        pictureTypeSelector.setOnPictureSelectorDismissListener(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An intent delivered to the running activity whose action is openScan or openUploadImg
        // returns its data to the page.
        callBackH5(intent);
    }

    @Override
    public void finish() {
        // Back presses walk the WebView history first; the activity closes only when there is
        // none, which is why closeWin calls super.finish.
        if (webView.canGoBack()) {
            webView.goBack();
            return;
        }
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A still-pending file input is answered with null so the WebView is not left waiting.
        if (mUploadMessageForAndroid5 != null) {
            mUploadMessageForAndroid5.onReceiveValue(null);
        }
    }

    private void parseJsUrl(String url) {
        String paramJson = Uri.parse(url).getQueryParameter("paramjson");
        try {
            HashMap<String, String> params = parseParams(paramJson);
            invokeWebMethod(params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every value goes through getString, so numbers and nested objects arrive as strings, e.g.
     * {"action":"setNativeHeadColor","colorBg":"FF6600","colorText":"1"}.
     */
    private HashMap<String, String> parseParams(String paramJson) throws JSONException {
        JSONObject jsonObject = new JSONObject(paramJson);
        Iterator<String> keys = jsonObject.keys();

        HashMap<String, String> params = new HashMap<>();
        while (keys.hasNext()) {
            String key = keys.next();
            params.put(key, jsonObject.getString(key));
        }
        return params;
    }

    private void invokeWebMethod(HashMap<String, String> params) {
        final String action = params.get("action");
        // Messages with no action, or with an unknown one, are ignored.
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
            case ACTION_CLOSE_WIN:
                super.finish();
                break;
            case ACTION_UP_BRIGHTNESS:
                // 0.8 on the 0–1 window brightness scale; it also sets keep-screen-on in
                // setScreenLight.
                setScreenLight(0.8f);
                break;
            case ACTION_RE_BRIGHTNESS:
                setScreenLight(brightness);
                break;
            case ACTION_GET_APP_VERSION:
                sendVersion();
                break;
            case SET_NATIVE_HEAD_COLOR:
                String colorBg = params.get("colorBg");
                String colorText = params.get("colorText");
                setWindowStatusBarColor(colorBg, colorText);
                break;
        }
    }

    /**
     * Only the scan and upload actions produce a reply; other intents are ignored.
     */
    private void callBackH5(Intent data) {
        String action = data.getAction();
        if (action == null) {
            return;
        }
        switch (action) {
            case ACTION_OPEN_SCAN:
                optScanResult(data);
                break;
            case ACTION_OPEN_UPLOAD_IMG:
                optImgResult(data);
                break;
        }
    }

    private void optScanResult(Intent data) {
        // The fixed "1" fills the code field of the reply, marking success.
        String gunId = "1";
        String qrCode = data.getStringExtra("data");
        String msg = getString(R.string.scan_success);
        String jsonResult = getJsonResult(gunId, qrCode, msg);
        if (jsonResult == null)
            return;
        webView.loadUrl("javascript:native.sendScanInfo(" + jsonResult + ")");
    }

    private void optImgResult(Intent data) {
        // The URI may be null, for example after a camera capture with no output file; decoding
        // then yields null and the page gets code "2".
        Uri uri = data.getParcelableExtra("data");
        Bitmap bitmap = BitmapManager.getBitmapBySample(this, uri);
        String code;
        String imgData;
        String msg;
        if (bitmap == null) {
            code = "2";
            imgData = "";
            msg = getString(R.string.get_pic_failed);
        } else {
            code = "1";
            byte[] bmpArr = BitmapManager.bitmapToArray(bitmap);
            // The JPEG bytes are Base64-encoded with DEFAULT flags, which insert line breaks;
            // JSONObject escapes these inside the string.
            imgData = Base64.encodeToString(bmpArr, Base64.DEFAULT);
            msg = getString(R.string.get_pic_success);
        }
        String method = "sendImgInfo";
        returnDataToH5(code, imgData, msg, method);
    }

    private void sendVersion() {
        String code = "1";
        // A fixed string sent as the data field, not read from the package.
        String imgData = "5.1.20.0909";
        String msg = getString(R.string.get_version_success);
        String method = "sendAppVersion";
        returnDataToH5(code, imgData, msg, method);
    }

    /**
     * Builds {code, msg, data} and calls native.<method> on the page; nothing is sent if the JSON
     * cannot be built.
     */
    private void returnDataToH5(String code, String data, String msg, String method) {
        String jsonResult = getJsonResult(code, data, msg);
        if (jsonResult == null)
            return;
        webView.loadUrl("javascript:native." + method +"(" + jsonResult + ")");
    }

    private void setScreenLight(float value) {
        Window window = getWindow();
        // Setting the saved brightness again drops keep-screen-on, and any other value turns it
        // on.
        if (value == brightness) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.screenBrightness = value;
        window.setAttributes(layoutParams);
    }

    @Override
    public void onTypeChosen(int type) {
        // type 1 means taking a photo with the camera
        if (type == 1) {
            // Without camera permission a request is made instead, and the camera starts from
            // onRequestPermissionsResult once it is granted.
            if (checkPermission())
                cameraPicUri = BitmapManager.takePic(this);
        } else {
            BitmapManager.choosePic(this);
        }
    }

    private boolean checkPermission() {
        // Before API 23 permissions are granted at install, so no runtime check is needed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PHOTO);
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A refusal is reported to the page as a failed sendImgInfo with code "2".
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            cameraPicUri = BitmapManager.takePic(this);
        } else {
            String code = "2";
            String imgData = "";
            String msg = getString(R.string.camera_permission);
            String method = "sendImgInfo";
            returnDataToH5(code, imgData, msg, method);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            Uri uri = null;
            switch (requestCode) {
                // Request code 1 is the one startScan uses, so this result is tagged as a scan and
                // sent to the page.
                case 1: callBackH5(data.setAction(ACTION_OPEN_SCAN)); return;
                case BitmapManager.TYPE_CAPTURE: uri = cameraPicUri; break;
                case BitmapManager.TYPE_IMAGE: uri = data.getData(); break;
            }
            // A pending file input takes the URI directly; otherwise the image goes to the page as
            // Base64 through the openUploadImg path.
            if (uri != null) {
                if (mUploadMessageForAndroid5 != null) {
                    mUploadMessageForAndroid5.onReceiveValue(new Uri[]{uri});
                    mUploadMessageForAndroid5 = null;
                    return;
                }
            }
            // Other OK request codes reach here with a null URI, so the page receives code "2".
            Intent intent = new Intent(ACTION_OPEN_UPLOAD_IMG);
            intent.putExtra("data", uri);
            callBackH5(intent);
        } else {
            // Cancelling still answers the file input with null so the WebView can show a chooser
            // again.
            if (mUploadMessageForAndroid5 != null) {
                mUploadMessageForAndroid5.onReceiveValue(null);
                mUploadMessageForAndroid5 = null;
            }
        }
    }

    private String getJsonResult(String code, String data, String msg) {
        try {
            JSONObject result = new JSONObject();
            result.put("code", code);
            result.put("msg", msg);
            result.put("data", data);
            return result.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    private void startScan() {
        Intent intent = new Intent(this, Scan.class);
        // Request code 1 here must match the case 1 in onActivityResult.
        intent.putExtra("data", 1);
        startActivityForResult(intent, 1);
    }

    @SuppressWarnings("WeakerAccess")
    public void setWindowStatusBarColor(String bgColor, String textColor) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor("#" + bgColor));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                View decorView = window.getDecorView();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                if (textColor.equals("1")) {
                    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                } else {
                    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                }
            }

        }
    }

    @Override
    public void onPictureSelectorDismiss() {
        if (mUploadMessageForAndroid5 != null) {
            mUploadMessageForAndroid5.onReceiveValue(null);
            mUploadMessageForAndroid5 = null;
        }
    }
}

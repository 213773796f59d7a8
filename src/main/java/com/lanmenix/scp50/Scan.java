/*
 * Scans QR codes through the camera and acts on what they contain. Once the preview surface exists
 * and camera permission is granted, the camera and CaptureHandler are opened, and decodes arrive
 * in onQRParseSucceed. When the launching intent's "data" extra is TYPE_ACC, the raw text goes
 * back to the caller. Otherwise the text is decrypted with keys derived from the login ClientID
 * and split into qrSeg. qrSeg[1] picks a request that utility.startThread runs through
 * onCommunication, and onSucceed then opens a follow-up screen or shows a result, while onFailed
 * restarts the preview. qrSeg, idNo and myId carry state from the UI callback into that request.
 */
package com.lanmenix.scp50;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;
import com.lanmenix.dao.DataAccess;
import com.lanmenix.interfaces.OnCommunicationListener;
import com.lanmenix.interfaces.OnQRParseSucceedListener;
import com.lanmenix.popwindow.PermissionAlert;
import com.lanmenix.qr.BeepManager;
import com.lanmenix.qr.CameraManager;
import com.lanmenix.qr.CaptureHandler;
import com.lanmenix.qr.ViewfinderView;
import com.lanmenix.util.ActivityObservable;
import com.lanmenix.util.Command;
import com.lanmenix.util.Encrypt;
import com.lanmenix.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

/**
 * 扫描二维码
 * */
public class Scan extends BaseActivity implements SurfaceHolder.Callback,
		OnQRParseSucceedListener,OnCommunicationListener, Observer{
	
	/**
	 * These values serve as operation codes in qrSeg[1] and as request codes for startThread;
	 * TYPE_ACC_ID is only a request code, used for the ID-number lookup.
	 */
	private static final int TYPE_ACC = 1;
	private static final int TYPE_BUS = 2;
	private static final int TYPE_BUS_MON = 3;
	private static final int TYPE_EVENT = 4;
	private static final int TYPE_DOOR = 5;
	private static final int TYPE_ACC_ID = 6;
	private static final String CHARACTER_SET = "UTF-8";
	private static final long BULK_MODE_SCAN_DELAY_MS = 1000L;
	
	/**
	 * Comes from the "data" extra; -1 when absent, which means the decrypt path.
	 */
	private int type;
	private Utility utility;
	/**
	 * Comma-split decrypted QR text; null until a decryption succeeds.
	 */
	private String[] qrSeg;
	
	private BeepManager beepManager;
	
	/**
	 * Null while the camera is closed; restartPreviewAfterDelay does nothing then.
	 */
	private CaptureHandler handler;
	private CameraManager cameraManager;
	
	private ViewfinderView viewfinderView;

	private SurfaceHolder surfaceHolder;
	// 验证身份用到的变量
	private String idNo, myId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.scan);
		type = getIntent().getIntExtra("data", -1);
		utility = new Utility(this);
		setTitleParams(getString(R.string.scan));
		
		beepManager = new BeepManager(this);
	
		viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
		
		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
		surfaceHolder = surfaceView.getHolder();
		
		cameraManager = new CameraManager(getApplication());
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		// The callback is added here and removed in onPause, so surfaceCreated reopens the camera
		// after each resume.
		surfaceHolder.addCallback(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (handler != null) {
			// The decode handler is stopped before the camera driver is closed.
			handler.quitSynchronously();
			handler = null;
		}
		cameraManager.closeDriver();
		if (surfaceHolder != null){
			surfaceHolder.removeCallback(this);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		beepManager.close();
		if (viewfinderView != null){
			viewfinderView.close();
		}
		// This removes every observer on the shared observable, not only this activity.
		ActivityObservable.getInstance().deleteObservers();
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceHolder = holder;
		checkPermission();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
	
	/**
	 * Android 6.0 相机权限
	 * */
	private void checkPermission(){
		// Below Android 6.0, no runtime permission check is needed.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){// Android 6.0 以下版本
			initCamera(surfaceHolder);
		}else{
			// 检查判断是否有摄像头权限
			int check = checkSelfPermission(Manifest.permission.CAMERA);
			if ( check != PackageManager.PERMISSION_GRANTED ) {
				String[] permissions = {Manifest.permission.CAMERA}; 
				// The result arrives in onRequestPermissionsResult, which opens the camera if
				// access was granted.
				requestPermissions(permissions,0);
			}else{
				initCamera(surfaceHolder);
			}
		}
	}
	
	// Android 6.0 权限提示
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// grantResults can be empty when the request is interrupted; that is treated as a denial.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
			initCamera(surfaceHolder);
		}else{
			utility.showToast("相机权限被禁用，请先开启相机权限");
		}
	}
	
	/**
	 * 打开摄像头
	 * */
	private void initCamera(SurfaceHolder surfaceHolder) {
		// Open and initialize the camera
		if (cameraManager.isOpen()) return;
		// The isOpen guard above makes repeated surfaceCreated or permission callbacks no-ops; any
		// failure to open shows an alert instead of the preview.
		try {
			cameraManager.openDriver(surfaceHolder);
			handler = new CaptureHandler(CHARACTER_SET, cameraManager, this);
			viewfinderView.setCameraManager(cameraManager);
			// Even the first preview start goes through the one-second delayed message.
			restartPreviewAfterDelay();
		} catch (Exception e) {
			new PermissionAlert(this, getString(R.string.open_camera_failed)).show();
		}
	}
	
	/*
	 * 延时重新开始预览
	 * */
	public void restartPreviewAfterDelay() {
		utility.dismissProgressDialog();
		if (handler != null) {
			// Posts restart_preview to the capture handler after BULK_MODE_SCAN_DELAY_MS (1000
			// ms).
			handler.sendEmptyMessageDelayed(R.id.restart_preview,
					BULK_MODE_SCAN_DELAY_MS);
		}
	}
	
	/**
	 * 二维码解析成功
	 * */
	@Override
	public void onQRParseSucceed(Result result) {
		beepManager.playBeepSoundAndVibrate();
		ParsedResult parsedResult = ResultParser.parseResult(result);
		String msg = parsedResult.getDisplayResult().trim();
		
		// TYPE_ACC callers get the trimmed display text with RESULT_OK and no decryption.
		if (type == TYPE_ACC){// 直接返回扫描结果
			Intent intent = new Intent();
			intent.putExtra("data", msg);
			setResult(RESULT_OK, intent);
			finish();
			return;
		}
		
		// When decryption fails, flavor 2 handles plain text here; in other flavors nothing more
		// is done in this method.
		if (!parseQRContent(msg)){
			// 非加密二维码，仅在 flavor 2 下处理
			if (getResources().getInteger(R.integer.flavor) == 2){
				// Text of exactly 18 characters is taken as an ID number and checked against the
				// cached GetAccInfo IDNo.
				if(msg.length() == 18){ // 身份证号
					idNo = msg;
					myId = utility.getBasicField("GetAccInfo", "IDNo");
					if (myId == null || myId.length() == 0){
						utility.showToast("您尚未登记身份证号");
						restartPreviewAfterDelay();
						return;
					}
					utility.showProgressDialog();
					utility.startThread(this, TYPE_ACC_ID);
				}else{// 非二维码内容执行
					// Any other plain text is opened in Browser under the "IDNo" extra.
					Intent intent = new Intent(this, Browser.class);
					intent.putExtra("IDNo", msg);
					startActivity(intent);
				}
			}
			return;		
		}
		
		manageQRResult();
	}

	/**
	 * 解析二维码内容：去掉 url?code= 前缀后解密
	 * */
	private boolean parseQRContent(String content){
		// 使用正则，把要剔除的内容用“空”替换
		String qrStr = content.replaceAll(".+\\?code=", "");
		
		// 解密二维码
		int clientId = Integer.parseInt(utility.getBasicField("AccountLogin",
				"ClientID"));
		// Greedy ".+\\?code=" strips everything through the last "?code=", so "a?code=XYZ" becomes
		// "XYZ", and text without it is unchanged. Example: ClientID 0x123456 gives cardKey 0x1234
		// (bits 8–23) and pwdKey 0x56 (low 8 bits).
		int cardKey = (clientId >> 8) & 0xffff;
		int pwdKey = clientId & 0xff;
		
		String code =  Encrypt.qrDecrypt(qrStr, cardKey, pwdKey);
		// null means the code could not be decrypted; only flavor 1 shows the expiry toast and
		// restarts the preview.
		if (code == null) {
			if (getResources().getInteger(R.integer.flavor) == 1){
				utility.showToast(getString(R.string.expire_qr_code));
				restartPreviewAfterDelay();
			}
			return false;
		}
		Utility.printLog("二维码 = " + code);
		// Later indexes depend on the operation in qrSeg[1]: transfers read [4], door and event
		// codes read [4] to [6], and bus codes read [4], [6] and [8].
		qrSeg = code.split(",");
		
		return true;
	}
	
	/**
	 * 根据二维码管理结果
	 * */
	private void manageQRResult(){
		if (qrSeg == null){
			utility.showToast(getString(R.string.expire_qr_code));
			restartPreviewAfterDelay();
			return;
		}
		
		// A transfer code whose qrSeg[4] equals the logged-in account is rejected before any
		// request.
		int opt = Integer.parseInt(qrSeg[1]);
		if (opt == TYPE_ACC && qrSeg[4].equals(DataAccess.getAccNum())){
			utility.showToast("同账户之间不可转账");
			restartPreviewAfterDelay();
			return;
		}
		
		utility.showProgressDialog();
		switch(opt){
		case TYPE_ACC:// 扫码转账,直接根据qr里的账号查照片
			utility.startThread(this, TYPE_ACC);
			break;
			
		case TYPE_BUS:
		case TYPE_BUS_MON:// 消费
			// Both bus codes are submitted under TYPE_BUS_MON, and onCommunication tells them
			// apart by qrSeg[1].
			utility.startThread(this, TYPE_BUS_MON);
			break;
			
		case TYPE_DOOR:
		case TYPE_EVENT:// 开门扫码	
			// opt is kept as the request code so onSucceed can tell a door result from an event
			// result.
			utility.startThread(this, opt);
			break;	
		}
	}
	
	@Override
	public boolean onCommunication(int requestCode) {
		// A request code that matches no case returns false.
		boolean succeed = false;
		switch (requestCode){
		case TYPE_ACC:
			String accNum = qrSeg[4];
			String command = Command.getAccPicCommand(accNum);
			// The photo fetch doesn't affect the result; only GetQRTransferWallet decides success.
			if (utility.request("GetAccPhoto", command)){
				DataAccess.saveUserPhoto(accNum, 
						utility.getBasicField("GetAccPhoto", "Photo"));
			}
			String epid = utility.getBasicField("AccountLogin", "EPID");
			String commande = Command.getQRTransferWalletCommand(DataAccess.getAccNum(), epid);
			succeed = utility.request("GetQRTransferWallet", commande);
			break;
			
		case TYPE_DOOR:// 开门
		case TYPE_EVENT:
			// The GetQRCode response supplies the card number that eventOrDoor reads.
			command = Command.getQRCodeCommand(DataAccess.getAccNum(), utility.getCardAccNum());
			succeed = utility.request("GetQRCode", command);
			if (succeed){
				succeed = eventOrDoor();
			}
			break;
			
		case TYPE_BUS:
		case TYPE_BUS_MON:
			command = Command.getAccCardInfoCommand(DataAccess.getAccNum());
			succeed = utility.request("GetAccCardInfo", command);
			if (succeed){
				ArrayList<HashMap<String, String>> data = new ArrayList<>();
				utility.getMultiterm("GetAccCardInfo", data);
				// Only the first entry's CardAccNum is used.
				String cardAccNum = data.get(0).get("CardAccNum");
				// For code 3, qrSeg[4] "0" means a device lookup using place qrSeg[8] and device
				// qrSeg[6]; other values are sent as an order number. Code 2 reads the device from
				// qrSeg[4] and the place from qrSeg[6].
				if (qrSeg[1].equals("3")){
					String events = qrSeg[4];
					if (events.equals("0")){
						String place = qrSeg[8];
						String devID = qrSeg[6];
						command = Command.getDeviceInfoCommand(DataAccess.getAccNum(), place + "", devID, cardAccNum);
						succeed = utility.request("GetDeviceInfo", command);
					}else{
						command = Command.getOrderByNumCommand(DataAccess.getAccNum(), events, cardAccNum);
						succeed = utility.request("GetOrderByNum", command);
					}
				}else{
					String place = qrSeg[6];
					String devID = qrSeg[4];
					command = Command.getDeviceInfoCommand(DataAccess.getAccNum(), place, devID, cardAccNum);
					succeed = utility.request("GetDeviceInfo", command);
				}
			}
			break;
		case TYPE_ACC_ID:// 获取账户信息
			// 身份类型：1=二代身份证
			String id_type = "1";
			command = Command.getAccInfoById(id_type, myId, idNo);
			succeed = utility.request("AccountInfoSweptCheck", command);
			// The photo is saved only after the account check succeeds, and its own result is
			// ignored.
			if (succeed){
				String AccNum = utility.getBasicField("AccountInfoSweptCheck",
						"AccNum");
				command = Command.getAccPicCommand(AccNum);
				if (utility.request("GetAccPhoto", command)){
					DataAccess.saveUserPhoto(AccNum, 
							utility.getBasicField("GetAccPhoto", "Photo"));
				}
			}
			break;
		}
		
		return succeed;
	}
	
	/**
	 * 请求成功
	 * */
	@Override
	public void onSucceed(int requestCode) {
		utility.dismissProgressDialog();
		switch (requestCode){
		case TYPE_ACC:// 二维码转账
			// 紧着跳转输入页面。先显示出来，方便用户。
			Intent nextIntent = new Intent(this, ScanTransfer.class);
			// The whole segment array goes to ScanTransfer.
			nextIntent.putExtra("Msg",qrSeg);
			
			// Registering here means a later ActivityObservable notification calls update, which
			// finishes this screen.
			ActivityObservable.getInstance().addObserver(this);
			startActivity(nextIntent);
			break;
			
		case TYPE_DOOR:// 开门
			ActivityObservable.getInstance().addObserver(this);
			utility.optSuccess(getString(R.string.open_door_result),
					getString(R.string.open_request_sent));
			break;

		case TYPE_BUS:// 消费
		case TYPE_BUS_MON:
			pay2Business();
			break;
			
		case TYPE_EVENT:// 充值和记账
			ActivityObservable.getInstance().addObserver(this);
			utility.optSuccess(getString(R.string.event_result),
					getString(R.string.event_success));
			break;
			
		case TYPE_ACC_ID:// 获取到基本资料，就进入个人信息显示
			// AccountDetail gets the response name and the account number to show.
			Intent intent = new Intent(this, AccountDetail.class);
			// 网络请求地址标记
			intent.putExtra("address", "AccountInfoSweptCheck");
			// 响应中的账号
			String AccNum = utility.getBasicField("AccountInfoSweptCheck",
					"AccNum");
			intent.putExtra("AccNum", AccNum);
			startActivity(intent);
			finish();
			break;
		}
	}

	/**
	 * 请求失败
	 * */
	@Override
	public void onFailed(int requestCode) {
		utility.dismissProgressDialog();
		// Scanning resumes after any failed request before the error message shows.
		restartPreviewAfterDelay();
		utility.showErrorMsg();
	}

	/**
	 * 开门或消费、充值记账
	 * */
	private boolean eventOrDoor(){
		// Runs on the request thread after GetQRCode succeeds, sending operation qrSeg[1], device
		// qrSeg[4], place qrSeg[5] and amount field qrSeg[6] with the returned card number.
		String cardNumber = utility.getBasicField("GetQRCode", "CardNo");
		String type = qrSeg[1];
		String deviceID = qrSeg[4];
		String place = qrSeg[5];
		String gold = qrSeg[6];
		String command = Command.QREventCommand(DataAccess.getAccNum(), type, 
				cardNumber, deviceID, place, gold);
		return utility.request("QREvent", command);
	}
	
	/**
	 * 去消费
	 * */
	private void pay2Business(){
		Intent nextIntent = new Intent(this, ScanPay.class);
		// The whole segment array is passed under the "CategoryID" key.
		nextIntent.putExtra("CategoryID", qrSeg);
		
		ActivityObservable.getInstance().addObserver(this);
		startActivity(nextIntent);
	}

	/**
	 * 操作完成后的反馈
	 */
	@Override
	public void update(Observable observable, Object data) {
		// Any notification closes the scanner, whatever its data.
		finish();
	}
}

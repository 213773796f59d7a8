/*
 * Keeps app-wide login and unlock state in step with activity lifecycle events. The count of
 * started minus stopped activities shows when the app returns to the foreground. If the user is
 * logged in at that point, it stores the foreground activity in topActivity and hands itself to
 * utility.startThread as the listener whose onCommunication, onSucceed and onFailed callbacks
 * query and act on the server's login status. A valid or unreachable status opens gesture or
 * fingerprint unlock, while an expired one sends topActivity to Login. It also tracks live
 * activities so that one exit broadcast can finish them all.
 */
package com.lanmenix.scp50;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.lanmenix.biometric.BiometricOperator;
import com.lanmenix.dao.DataAccess;
import com.lanmenix.dao.SessionHolder;
import com.lanmenix.interfaces.OnCommunicationListener;
import com.lanmenix.util.Command;
import com.lanmenix.util.CrashExceptionHandler;
import com.lanmenix.util.Encrypt;
import com.lanmenix.util.Utility;
import com.sollator.zqxy.utils.AppPreference;

import java.io.File;
import java.util.HashSet;

/**
 * 检查用户登录状态
 * */
public class SCP50Application extends Application implements Application.ActivityLifecycleCallbacks, OnCommunicationListener{
	
	private Utility utility;
	/**
	 * Started minus stopped activities; zero means no activity of this app is visible.
	 */
	private int count = 0 ;
	/**
	 * Set only by checkLoginStatus before the request thread starts, and read by onSucceed to
	 * launch Login and finish that screen.
	 */
	private Activity topActivity;
	
	/**
	 * Static copy of the application set in onCreate; getContext returns null before that runs.
	 */
	private static Context context;
	
	/**
	 * Activities created and not yet destroyed; the exit receiver finishes every one of them.
	 */
	private HashSet<Activity> activities;

	// 开启手势或指纹解锁界面
	private void beginUnlock(){
		// Gesture unlock takes priority. Fingerprint is used only when enabled and
		// fingerPrintStatus() is NORMAL.
		if (DataAccess.isUseShapeUnlock()){// 开启手势解锁
    		Intent intent = new Intent(this, ShapeLocker.class);
        	// Required because the activity is started from the Application context rather than
        	// from an Activity.
        	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	intent.putExtra("isModify", 3);
        	startActivity(intent);
    	}else if (DataAccess.isUseFingerPrintUnlock() &&
    			utility.fingerPrintStatus() == BiometricOperator.NORMAL){// 开启指纹解锁
    		Intent intent = new Intent(this, FingerprintVerify.class);
        	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	startActivity(intent);
    	}
	}
	
	// 检查登录状态
	private void checkLoginStatus(Activity activity){
		// When logged out, no status request is made and no unlock screen is shown.
		if (!DataAccess.isLogin()){// 未登陆
    		return;
		}
		topActivity = activity;
    	utility.startThread(this);
	}
	
	@Override
	public void onCreate(){
		super.onCreate();
		// Runs first on each process start, removing stray files from the database directory.
		deleteDB();
		
		SessionHolder.init(this);
		CrashExceptionHandler.getInstance().init(this);
		DataAccess.saveSessionID("");
		utility = new Utility(this);
		// From here on, every activity's lifecycle feeds count and activities.
		registerActivityLifecycleCallbacks(this);
		activities = new HashSet<>(); 
		
		IntentFilter filter = new IntentFilter("easytongExit");
		// Only senders holding the named permission can deliver the exit broadcast.
		registerReceiver(new ExitBroadcastReceiver(), filter, "com.lanmenix.scp5x.permission", null);
		
		context = this;
		AppPreference.getInstance().init(getApplicationContext());
		
		Encrypt.mContext = this;
	}
	
	// 当前窗口在前台显示时调用
	@Override
	public void onActivityStarted(Activity activity) {
		// Post-increment: the check runs only when the count was zero. Example: leaving the app
		// takes the count from 1 to 0, and coming back starts an activity that sees 0 and raises
		// it to 1.
		if (count++ == 0){
			String name = activity.getComponentName().getClassName();
			DataAccess.setCheckLoginStatusFlag(true);
			// The flag is still set on StartPage and Login, but no status check runs for them.
			if (name.equals(StartPage.class.getName()) ||
					name.equals(Login.class.getName())){
				return;
			}
			checkLoginStatus(activity);
		}
	}
	
	/////////////////////// 退出程序 ///////////////////////
	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		activities.add(activity);
	}

	/**
	 * 退出广播接收器
	 * */
	private class ExitBroadcastReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// finish only schedules destruction, so removal from the set happens later in
			// onActivityDestroyed.
			for(Activity activity : activities){
				activity.finish();
			}
		}
	}

	/**
	 * 软件启动页
	 * */
	public boolean isStartPage(Activity activity){
		String name = activity.getComponentName().getClassName();
		return name.equals(StartPage.class.getName());
	}
	
	@Override
	public void onActivityDestroyed(Activity activity){
		activities.remove(activity);
		
		// When StartPage closes while logged in, unlock starts directly without a server check.
		if (isStartPage(activity)){
			if (!DataAccess.isLogin()) return;
			DataAccess.setCheckLoginStatusFlag(true);
			beginUnlock();
		}
	}
	
	
	@Override
	public void onActivityStopped(Activity activity){
		count--;
	}
	
	// 请求登录状态
	@Override
	public boolean onCommunication(int requestCode) {
		// Without an account number, failure is reported and no request is sent.
		if (DataAccess.getAccNum() == null){
			return false;
		}
		
		String command = Command.getLoginStatusCommand(DataAccess.getAccNum());
		return utility.request("GetLoginStatus", command);
	}

	@Override
	public void onSucceed(int requestCode) {
		String status = utility.getBasicField("GetLoginStatus", "Status");
		// Any status other than "1" is treated as an expired login.
		if(!status.equals("1")){ // 登录状态失效，跳转登录页
			Intent intent = new Intent(topActivity, Login.class);
			topActivity.startActivity(intent);
			topActivity.finish();
		}else{// 登录状态有效
			beginUnlock();
		}
	}

	@Override
	public void onFailed(int requestCode) {
		// A failed status request still leads to local unlock rather than logout.
		beginUnlock();
	}
	
	////////////////////////////////////////////////////
	private void deleteDB(){		
		String filePath = getDatabasePath("scp50v1.db").getPath();
		// The directory is the database path cut at its last '/'.
		String fileDir = filePath.substring(0, filePath.lastIndexOf('/'));
	 	
		File dir = new File(fileDir);
    	File[] files = dir.listFiles();
    	
    	// listFiles returns null when the directory does not exist.
    	if (files == null) return;
    	
    	for (File file : files) {
    		// Any name containing the database name is kept, so files such as "scp50v1.db-journal"
    		// survive too.
    		if (file.getName().contains("scp50v1.db")) continue;
			file.delete();
		}
	}
	
	public static Context getContext(){
		return context;
	}
	
	@Override
	public void onActivityPaused(Activity activity) {}

	@Override
	public void onActivityResumed(Activity activity) {}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
}

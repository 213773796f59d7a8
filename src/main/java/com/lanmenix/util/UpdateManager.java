package com.lanmenix.util;

import android.app.Activity;
import android.content.DialogInterface;

import com.lanmenix.popwindow.CommonAlertDialog;
import com.lanmenix.popwindow.DownloadDialog;
import com.lanmenix.scp50.R;

public class UpdateManager implements CommonAlertDialog.OnConfirmListener, DialogInterface.OnCancelListener {

	private Activity activity;
	private Utility utility;

	public UpdateManager(Activity activity) {
		utility = new Utility(activity);
		this.activity = activity;
	}

	public void update() {
		String version = utility.getBasicField("GetVersionInfo", "Version");
		if (isNeedUpdate(version)) {
			CommonAlertDialog dialog = new CommonAlertDialog(activity,
					activity.getString(R.string.found_new_version) + "( "+ version + " )",
					activity.getString(R.string.sure_to_upgrade),
					activity.getString(R.string.download_and_install));
			dialog.setOnCancelListener(this);
			dialog.setOnConfirmListener(this);
			dialog.show();
		}
	}

	private boolean isNeedUpdate(String serverVersion) {
		int sevVersion = getVersionInt(serverVersion);
		if(sevVersion == 0){
			return true;
		}
		int locVersion = getVersionInt("5.1.20.0909");
		return locVersion < sevVersion;
	}

	private int getVersionInt(String version){
		String temp = version.replace(".", "");
		return Integer.parseInt(temp);
	}

	@Override
	public void onConfirm() {
		new DownloadDialog(activity).show();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// 强制升级时
		String forceVersion = utility.getBasicField("GetVersionInfo", "ForceVersion");
		if(forceVersion == null){
			return;
		}
		if (forceVersion.compareToIgnoreCase("5.1.20.0909") > 0) {
			activity.finish();
		}
	}

}

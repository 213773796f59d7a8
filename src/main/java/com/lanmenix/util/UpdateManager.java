/*
 * Offers an upgrade when the cached GetVersionInfo reply names a version above the fixed
 * 5.1.20.0909, using a confirm dialog whose confirm and cancel callbacks this class handles
 * itself. Confirming opens the download dialog. Cancelling closes the activity when the reply's
 * ForceVersion is also above 5.1.20.0909. Versions are ordered with compareVersion.
 */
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
		// A server version of "0", "" or "0.0" compares equal to "0" because each part loses its
		// leading zeros, so any of these also brings up the prompt.
		if(compareVersion(serverVersion, "0") == 0){
			return true;
		}
		return compareVersion("5.1.20.0909", serverVersion) < 0;
	}

	/**
	 * Compares dotted versions part by part as numbers ("5.1.3" < "5.1.20"); characters other
	 * than digits are ignored.
	 */
	public static int compareVersion(String a, String b) {
		String[] pa = a.split("\\.");
		String[] pb = b.split("\\.");
		int n = Math.max(pa.length, pb.length);
		for (int i = 0; i < n; i++) {
			// A missing part counts as empty, and leading zeros are dropped, so "5.1" equals
			// "5.1.0" and "0909" compares as "909". A longer digit string is the larger number,
			// and equal lengths fall back to character order. For example, "5.1.3" against
			// "5.1.20" compares "3" with "20", giving lengths 1 and 2 and a result of -1. Callers
			// should test only the sign.
			String sa = i < pa.length ? pa[i].replaceAll("\\D", "").replaceFirst("^0+", "") : "";
			String sb = i < pb.length ? pb[i].replaceAll("\\D", "").replaceFirst("^0+", "") : "";
			if (sa.length() != sb.length()) {
				return sa.length() - sb.length();
			}
			int c = sa.compareTo(sb);
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}

	@Override
	public void onConfirm() {
		new DownloadDialog(activity).show();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// 强制升级时
		String forceVersion = utility.getBasicField("GetVersionInfo", "ForceVersion");
		// This is null when no GetVersionInfo reply is cached or the field is absent, and in that
		// case the activity stays open.
		if(forceVersion == null){
			return;
		}
		if (compareVersion(forceVersion, "5.1.20.0909") > 0) {
			activity.finish();
		}
	}

}

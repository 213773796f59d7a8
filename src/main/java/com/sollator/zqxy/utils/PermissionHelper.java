package com.sollator.zqxy.utils;

import android.app.Activity;

/**
 * Runtime permissions of a screen; PermissionsActivity holds one for itself.
 */
public class PermissionHelper {
	private final Activity activity;

	public PermissionHelper(Activity activity) {
		this.activity = activity;
	}
}

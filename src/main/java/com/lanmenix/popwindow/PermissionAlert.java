package com.lanmenix.popwindow;

import android.content.Context;

import com.lanmenix.scp50.R;

/**
 * Tells the user that a permission is missing, with one button.
 */
public class PermissionAlert extends CommonAlertDialog {

    public PermissionAlert(Context context, String msg) {
        super(context, context.getString(R.string.permission_alert_title), msg, true);
    }
}

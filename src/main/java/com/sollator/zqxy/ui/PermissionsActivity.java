/*
 * Base for screens that request runtime permissions: it turns each permission result into one of
 * two abstract callbacks that subclasses implement. A result counts as granted only when its
 * request code is 276 and every entry is granted. The outcome is also stored in permissionGranted.
 */
package com.sollator.zqxy.ui;

import android.content.pm.PackageManager;
import android.os.Bundle;

import com.sollator.zqxy.utils.PermissionHelper;

public abstract class PermissionsActivity extends BaseActivity {

    private PermissionHelper permissionHelper;
    private boolean permissionGranted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        permissionHelper = new PermissionHelper(this);

    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {
        // Any other request code also goes to onPermissionsDenied, so a subclass must make its
        // request with 276 to ever reach onPermissionsGranted.
        if (requestCode == 276 && allGranted(grantResults)) {
            permissionGranted = true;
            onPermissionsGranted();
        }else {    // 请求码不符或权限被拒绝
            permissionGranted = false;
            onPermissionsDenied();
        }
    }

    private boolean allGranted(int[] grantResults) {
        // An empty results array means the request was interrupted, so it does not count as granted.
        if (grantResults == null || grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    public abstract void onPermissionsDenied();
    public abstract void onPermissionsGranted();
}

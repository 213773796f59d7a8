/*
 * Locks the app behind a biometric prompt that opens as soon as the screen is created and again on
 * any click. Success just closes this screen. An error clears the login status and sends the user
 * to Login, and cancelling does the same after turning fingerprint unlock off.
 */
package com.lanmenix.scp50;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lanmenix.biometric.BiometricManager;
import com.lanmenix.biometric.OnAuthCancelListener;
import com.lanmenix.biometric.OnBiometricAuthCallback;
import com.lanmenix.dao.DataAccess;
import com.lanmenix.util.Utility;

public class FingerprintVerify extends BaseActivity implements OnBiometricAuthCallback,
        OnAuthCancelListener, View.OnClickListener{
    private Utility utility;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fingerprint_verify);
        utility = new Utility(this);
        setTitleParams(getString(R.string.unlock));
        showFingerPrintDialog(this);
    }

    @Override
    public void showFingerPrintDialog(OnBiometricAuthCallback callback) {
        // A new BiometricManager is made on each call; the callback receives the auth result and
        // this activity receives the cancel event.
        BiometricManager biometricManager = new BiometricManager(this,callback);
        biometricManager.setOnCancelListener(this);
        biometricManager.showAuthDialog();
    }

    @Override
    public void onAuthSucceed() {
        utility.dismissProgressDialog();
        this.finish();
    }

    @Override
    public void onAuthError() {
        utility.dismissProgressDialog();
        DataAccess.setLoginStatus(false);
        startActivity(new Intent(this,Login.class));
        this.finish();
    }

    @Override
    public void onAuthFailed() {

    }

    @Override
    public void onClick(View view) {
        showFingerPrintDialog(this);
    }

    @Override
    public void onBackPressed() {
        // Back exits the app rather than only closing this screen.
        utility.exitAPP();
    }

    @Override
    public void onAuthCancel() {
        // Cancelling also turns fingerprint unlock off, and as on error the user must log in again.
        DataAccess.setFingerPrintUnlockStatus(false);
        onAuthError();
    }
}

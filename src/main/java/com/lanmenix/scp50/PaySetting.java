/*
 * Turns fingerprint payment on or off with one checkbox, and stores a change only after the server
 * accepts the trade password. A click does one of three things: it refuses when no fingerprint
 * exists, asks for the password, or runs a biometric check that reuses the stored password. Both
 * the password and biometric paths call utility.startThread, whose onCommunication checks the
 * password. Success saves the password and the checkbox state, while failure, cancel or closing
 * the dialog flips the checkbox back.
 */
package com.lanmenix.scp50;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.lanmenix.biometric.BiometricManager;
import com.lanmenix.biometric.BiometricOperator;
import com.lanmenix.biometric.OnAuthCancelListener;
import com.lanmenix.biometric.OnBiometricAuthCallback;
import com.lanmenix.dao.DataAccess;
import com.lanmenix.interfaces.OnCommunicationListener;
import com.lanmenix.interfaces.OnPasswordCompleteListener;
import com.lanmenix.interfaces.OnPasswordDialogClosedListener;
import com.lanmenix.util.Command;
import com.lanmenix.util.Utility;

public class PaySetting extends BaseActivity implements View.OnClickListener, OnPasswordCompleteListener,
        OnPasswordDialogClosedListener, OnBiometricAuthCallback, OnAuthCancelListener, OnCommunicationListener {

    private CheckBox fingerPrintSwitch;

    private Utility utility;
    private String password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_setting);

        utility = new Utility(this);

        setTitleParams(getString(R.string.pay_setting));

        fingerPrintSwitch = (CheckBox) this.findViewById(R.id.pay_setting_switch);

        // The switch shows on only when the stored flag is set and the fingerprint state is
        // NORMAL.
        boolean isChecked = DataAccess.isUseFingerPrintPay() && utility.fingerPrintStatus() == BiometricOperator.NORMAL;
        fingerPrintSwitch.setChecked(isChecked);
        fingerPrintSwitch.setOnClickListener(this);
    }

    /**
     * The checkbox has already toggled when this runs, so isChecked() is the state the user asked
     * for. Later callbacks either save that state or invert it back.
     */
    @Override
    public void onClick(View view) {
        if (utility.fingerPrintStatus() == BiometricOperator.NOT_HAVE_FP) {
            utility.showToast(getString(R.string.no_fingerprint));
            fingerPrintSwitch.setChecked(false);
        } else if (!DataAccess.isUseFingerPrintPay() || utility.fingerPrintStatus() != BiometricOperator.NORMAL) {
            // The user must type the password unless the feature is already on and the fingerprint
            // state is NORMAL.
            showPasswordDialog(this, this);
        } else {
            BiometricManager biometricManager = new BiometricManager(this, this);
            biometricManager.setOnCancelListener(this);
            biometricManager.showAuthDialog();
        }
    }

    @Override
    public void onPasswordComplete(String dealPassword) {
        password = dealPassword;
        utility.startThread(this);
    }

    @Override
    public boolean onCommunication(int what) {
        return checkDealPassword(password);
    }

    /**
     * Sends two requests in order: GetRandomNumber, then CheckPassword with the account number,
     * the password and the new random number. The second is skipped if the first fails, and false
     * is returned if either fails.
     */
    private boolean checkDealPassword(String dealPassword) {
        boolean success;
        String content = Command.getRandomNumberCommand();
        success = utility.request("GetRandomNumber", content);
        if (success) {
            String randomNumber;

            randomNumber = utility.getRandomNum();
            content = Command.checkPasswordCommand(DataAccess.getAccNum(), dealPassword, randomNumber);
            success = utility.request("CheckPassword", content);
        }
        return success;
    }

    @Override
    public void onSucceed(int what) {
        dismissPasswordDialog();
        DataAccess.savePassword(password);
        // Saves the checkbox's current state, so a successful check while switching off clears the
        // flag.
        DataAccess.setFingerPrintPayStatus(fingerPrintSwitch.isChecked());
    }

    @Override
    public void onFailed(int what) {
        dismissPasswordDialog();
        utility.showErrorMsg();
        switchStatusBack();
    }

    @Override
    public void onPasswordDialogClosed() {
        switchStatusBack();
    }

    private void switchStatusBack() {
        // Inverts the checkbox to undo one click's toggle, so it must run exactly once per
        // rejected change.
        boolean isChecked = !fingerPrintSwitch.isChecked();
        fingerPrintSwitch.setChecked(isChecked);
    }

    @Override
    public void onAuthSucceed() {
        password = DataAccess.getPassword();
        utility.startThread(this);
    }

    @Override
    public void onAuthError() {
        showPasswordDialog(this, this);
    }

    @Override
    public void onAuthFailed() {

    }

    @Override
    public void onAuthCancel() {
        switchStatusBack();
    }
}

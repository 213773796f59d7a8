/*
 * Shows the platform BiometricPrompt with a title and a cancel button, and turns its results into
 * calls on two listeners. startAuthenticate stores the OnBiometricAuthCallback and starts the
 * prompt with the CancellationSignal inherited from BiometricOperator. The inner callback sends
 * success, failed matches and most errors to that callback. The cancel button, a user cancel and
 * having no enrolled biometrics go to the OnAuthCancelListener instead. The class also serves as
 * the prompt's executor and as the cancel button's click listener.
 */
package com.lanmenix.biometric;

import android.content.Context;
import android.content.DialogInterface;
import android.hardware.biometrics.BiometricPrompt;

import com.lanmenix.scp50.R;

import java.util.concurrent.Executor;

/**
 * 9.0及以上用此类
 */
public class BiometricAlert extends BiometricOperator implements Executor,DialogInterface.OnClickListener{
    private BiometricPrompt biometricPrompt;
    private OnBiometricAuthCallback callback;
    private OnAuthCancelListener listener;

    BiometricAlert(Context context){
        biometricPrompt = new BiometricPrompt.Builder(context)
                .setTitle(context.getResources().getString(R.string.verify_fingerprint))
                .setNegativeButton(context.getResources().getString(R.string.cancel),this,this)
                .build();
    }


    /**
     * Runs each prompt callback at once on the calling thread, with no queue or thread switch.
     */
    @Override
    public void execute(Runnable command) {
        command.run();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (listener != null) listener.onAuthCancel();
    }

    void setOnCancelListener(OnAuthCancelListener listener){
        this.listener = listener;
    }

    @Override
    public void startAuthenticate(OnBiometricAuthCallback callback) {
        // The callback is stored before authenticate because the inner class reads this field when
        // results arrive; a null callback would fail on success, failure or any error other than
        // the two cancel-like codes.
        this.callback = callback;
        biometricPrompt.authenticate(getSignal(),this,new BiometricCallback());
    }

    private class BiometricCallback extends BiometricPrompt.AuthenticationCallback{
        @Override
        public void onAuthenticationError(int errorCode, CharSequence errString) {
            super.onAuthenticationError(errorCode, errString);
            // 10：用户取消，11：未录入生物特征
            if (errorCode == BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED || errorCode == BiometricPrompt.BIOMETRIC_ERROR_NO_BIOMETRICS){
                if (listener != null) listener.onAuthCancel();
            }else
                callback.onAuthError();
        }

        @Override
        public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
            super.onAuthenticationHelp(helpCode, helpString);
        }

        @Override
        public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
            super.onAuthenticationSucceeded(result);
            callback.onAuthSucceed();
        }

        @Override
        public void onAuthenticationFailed() {
            super.onAuthenticationFailed();
            callback.onAuthFailed();
        }

    }
}

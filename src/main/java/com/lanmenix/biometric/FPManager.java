/*
 * Runs fingerprint authentication through FingerprintManager and forwards the outcome to one
 * OnBiometricAuthCallback. getFPStatus reports whether the device can be used, and
 * startAuthenticate stores the callback and starts a scan that cancelAuth can stop. Unlike
 * BiometricAlert, every error code, user cancellation included, ends in onAuthError.
 */
package com.lanmenix.biometric;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;

/**
 * 指纹认证操作类（Android 6或以上）
 */
public class FPManager extends BiometricOperator{
    private FingerprintManager manager;
    private Context context;
    private OnBiometricAuthCallback callback;

    FPManager(Context context){
        this.context = context;
        manager = (FingerprintManager)context.getSystemService(Context.FINGERPRINT_SERVICE);
    }

    int getFPStatus() {
        // Checks run from coarsest to finest: an old API level, a missing service or missing
        // hardware each give NONSUPPORT_FP, hardware without an enrolled finger gives NOT_HAVE_FP,
        // and only the remaining case gives NORMAL.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return NONSUPPORT_FP;

        FingerprintManager fingerprintManager =
                (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        if (fingerprintManager == null) return NONSUPPORT_FP;

        if (!fingerprintManager.isHardwareDetected()) return NONSUPPORT_FP;
        if (!fingerprintManager.hasEnrolledFingerprints()) return NOT_HAVE_FP;

        return NORMAL;
    }


    @Override
    public void startAuthenticate(OnBiometricAuthCallback callback) {
        this.callback = callback;
        // The scan is not tied to a CryptoObject, so success only means that a finger matched.
        manager.authenticate(null,getSignal(),0,new FPManagerAuthCallback(),null);
    }

    private class FPManagerAuthCallback extends FingerprintManager.AuthenticationCallback{
        @Override
        public void onAuthenticationError(int errorCode, CharSequence errString) {
            super.onAuthenticationError(errorCode, errString);
            callback.onAuthError();
        }

        @Override
        public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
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

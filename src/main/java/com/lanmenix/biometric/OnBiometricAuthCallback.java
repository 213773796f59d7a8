package com.lanmenix.biometric;

/**
 * 生物认证回调
 */
public interface OnBiometricAuthCallback {
    /**
     * 认证成功
     */
    void onAuthSucceed();

    /**
     * 认证失败
     */
    void onAuthFailed();

    /**
     * 认证错误
     */
    void onAuthError();
}

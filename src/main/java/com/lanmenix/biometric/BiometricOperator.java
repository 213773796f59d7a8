/*
 * Base for the authenticators. It holds the status codes that BiometricManager and FPManager
 * return, plus one CancellationSignal per instance that subclasses pass to the system so that
 * cancelAuth can stop a running scan.
 */
package com.lanmenix.biometric;

import android.os.CancellationSignal;

/**
 * 生物识别操作抽象类
 */
public abstract class BiometricOperator {
    private CancellationSignal signal;
    public static final int NONSUPPORT_FP = -1;         //不支持指纹
    public static final int NOT_HAVE_FP = 0;            //无认证方式
    public static final int NORMAL      = 1;            //硬件存在且有录入

    BiometricOperator() {
        this.signal = new CancellationSignal();
    }

    CancellationSignal getSignal() { return signal; }

    void cancelAuth() { signal.cancel(); }

    /**
     * 开始进行生物识别认证
     * @param callback 生物识别认证回调
     */
    public abstract void startAuthenticate(OnBiometricAuthCallback callback);
}

/*
 * Picks an authentication front end by API level: Android 9 and later use BiometricAlert, Android
 * 6 to 8.1 use the FingerprintAlert dialog, and older versions get neither, so each public method
 * there returns a fixed value or does nothing. The constructor's callback reaches BiometricAlert
 * only when showAuthDialog starts it, but reaches FingerprintAlert at construction time.
 */
package com.lanmenix.biometric;

import android.content.Context;
import android.os.Build;

public class BiometricManager {
    private BiometricAlert biometricAlert;
    private FingerprintAlert fingerprintAlert;
    private OnBiometricAuthCallback callback;

    /**
     * 构造器
     * @param context 上下文
     * @param callback 生物识别认证回调
     */
    public BiometricManager(Context context, OnBiometricAuthCallback callback){
        this.callback = callback;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            biometricAlert = new BiometricAlert(context);
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            fingerprintAlert = new FingerprintAlert(context,callback);
    }

    /**
     * 获取生物识别状态
     */
    public int getBiometricStatus(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            return BiometricOperator.NORMAL;
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return fingerprintAlert.getStatus();
        else
            return BiometricOperator.NONSUPPORT_FP;
    }

    /**
     * 设置取消指纹认证监听器
     * @param listener OnAuthCancelListener
     */
    public void setOnCancelListener(OnAuthCancelListener listener){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            biometricAlert.setOnCancelListener(listener);
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            fingerprintAlert.setOnCancelListener(listener);

    }


    /**
     * 显示指纹认证窗口
     */
    public void showAuthDialog(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            biometricAlert.startAuthenticate(callback);
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            fingerprintAlert.show();
    }

}

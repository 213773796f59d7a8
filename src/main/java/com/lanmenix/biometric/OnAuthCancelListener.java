/*
 * Receives notice that biometric authentication ended in cancellation rather than a result.
 */
package com.lanmenix.biometric;

public interface OnAuthCancelListener {
    /**
     * 取消认证回调
     */
    void onAuthCancel();
}

/*
 * BILLING STAND-IN for Alipay's PayTask (com.alipay.sdk.app; the SDK is served by no registry).
 * No payment service is reached: every payment answers unpaid, in the result format the callers
 * parse ("resultStatus={code};memo={text};result={text}") with status 6001 (not paid).
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    public PayTask(Activity activity) {
    }

    /** Called off the main thread with the server's order string; answers unpaid. */
    public String pay(String orderInfo, boolean isShowPayLoading) {
        return "resultStatus={6001};memo={not paid: billing stand-in};result={}";
    }
}

// Stand-in for the CCB pay SDK (com.ccb.ccbnetpay), which no registry serves: a billing service,
// so every payment answers unpaid (onFailed). Own code written from the app's calls.
package com.ccb.ccbnetpay.platform;

import android.os.Handler;
import android.os.Looper;

import com.ccb.ccbnetpay.message.CcbPayResultListener;

public abstract class Platform {
    public enum PayStyle {
        APP_OR_H5_PAY
    }

    private final CcbPayResultListener listener;

    Platform(CcbPayResultListener listener) {
        this.listener = listener;
    }

    /**
     * No payment service here: the order stays unpaid, answered on the UI thread.
     */
    public void pay() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onFailed("建行支付不可用，订单未支付");
            }
        });
    }
}

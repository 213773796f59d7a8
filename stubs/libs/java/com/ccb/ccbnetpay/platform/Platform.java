// Stand-in for the CCB pay SDK (com.ccb.ccbnetpay), which no registry serves: a billing service,
// so every payment answers unpaid (onFailed). Own code written from the app's calls.
package com.ccb.ccbnetpay.platform;

import android.app.Activity;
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

    /** The builder of each platform (CcbPayPlatform.Builder, CcbPayWechatPlatform.Builder, ...). */
    public static class Builder {
        private CcbPayResultListener listener;

        public Builder setActivity(Activity activity) {
            return this;
        }

        public Builder setListener(CcbPayResultListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setParams(String params) {
            return this;
        }

        public Builder setPayStyle(PayStyle payStyle) {
            return this;
        }

        public Platform build() {
            return new Platform(listener) {
            };
        }
    }
}

// Stand-in for the CCB pay SDK (com.ccb.ccbnetpay), which no registry serves: a billing service,
// so every payment answers unpaid (onFailed). Own code written from the app's calls.
package com.ccb.ccbnetpay.platform;

import android.app.Activity;

import com.ccb.ccbnetpay.message.CcbPayResultListener;

public class CcbPayWechatPlatform extends Platform {

    private CcbPayWechatPlatform(Builder builder) {
        super(builder.listener);
    }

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

        public Platform build() {
            return new CcbPayWechatPlatform(this);
        }
    }
}

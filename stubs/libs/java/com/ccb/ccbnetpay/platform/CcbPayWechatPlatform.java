// Stand-in for the CCB pay SDK (com.ccb.ccbnetpay), which no registry serves: a billing service,
// so every payment answers unpaid (onFailed). Own code written from the app's calls.
package com.ccb.ccbnetpay.platform;

/** CCB's WeChat pay: built through Platform.Builder, unpaid like every payment here. */
public class CcbPayWechatPlatform extends Platform {
    private CcbPayWechatPlatform() {
        super(null);
    }
}

// Stand-in for the CCB pay SDK (com.ccb.ccbnetpay), which no registry serves: a billing service,
// so every payment answers unpaid (onFailed). Own code written from the app's calls.
package com.ccb.ccbnetpay.platform;

/** CCB's app or H5 pay: built through Platform.Builder, unpaid like every payment here. */
public class CcbPayPlatform extends Platform {
    private CcbPayPlatform() {
        super(null);
    }
}

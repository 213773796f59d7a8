// Stand-in for the CCB pay SDK (com.ccb.ccbnetpay), which no registry serves: a billing service,
// so every payment answers unpaid (onFailed). Own code written from the app's calls.
package com.ccb.ccbnetpay.message;

import java.util.Map;

public interface CcbPayResultListener {
    void onSuccess(Map<String, String> result);

    void onFailed(String reason);
}

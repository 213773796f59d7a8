package com.lanmenix.interfaces;

import java.util.HashMap;

/**
 * The commands a water controller's connector sends over BLE, with the H5 page's parameters.
 */
public interface BleSender {
    void openValve(HashMap<String, String> params);

    void getStatus(HashMap<String, String> params);

    void getDealRec(HashMap<String, String> params);
}

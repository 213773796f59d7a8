/*
 * Receives the zxing Result that CaptureHandler decodes, on the main thread.
 */
package com.lanmenix.interfaces;

import com.google.zxing.Result;

public interface OnQRParseSucceedListener {
    void onQRParseSucceed(Result result);
}

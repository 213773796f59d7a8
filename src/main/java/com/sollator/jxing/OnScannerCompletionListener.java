package com.sollator.jxing;

import android.graphics.Bitmap;

import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;

/**
 * Told by ScannerView when a code has been read.
 */
public interface OnScannerCompletionListener {
    /**
     * @param rawResult    the decoded code (its text is rawResult.getText())
     * @param parsedResult the text read as URL, plain text and so on
     * @param barcode      a small picture of the frame it came from, or null
     */
    void onScannerCompletion(Result rawResult, ParsedResult parsedResult, Bitmap barcode);
}

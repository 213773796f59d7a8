package com.lanmenix.interfaces;

/**
 * Receives each block that HttpRequest reads from a download.
 */
public interface OnReadProgressListener {
    void onReadProgress(byte[] data, int size);
}

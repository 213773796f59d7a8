package com.lanmenix.interfaces;

/**
 * Talks to the server on Utility's worker thread, then reports on the UI thread (Utility.ResultHandler).
 */
public interface OnCommunicationListener {
    /** Runs on a worker thread; true when the request succeeded. */
    boolean onCommunication(int requestCode);

    void onSucceed(int requestCode);

    void onFailed(int requestCode);
}

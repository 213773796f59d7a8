package com.lanmenix.interfaces;

/**
 * Called by ActivityObservable once the observers of a finished flow have closed.
 */
public interface OnChangeFinishedListener {
    void onChangeFinished();
}

package com.lanmenix.interfaces;

/**
 * A list's footer asks for the next page.
 */
public interface OnLoadingListener {
    void onLoading();
}

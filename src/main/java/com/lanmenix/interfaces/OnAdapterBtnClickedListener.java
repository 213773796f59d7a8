/*
 * A one-method callback taking an int position from an adapter.
 */
package com.lanmenix.interfaces;

public interface OnAdapterBtnClickedListener {
    void onAdapterBtnClicked(int position);
}

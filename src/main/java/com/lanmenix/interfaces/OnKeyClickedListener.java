/*
 * A one-method callback that receives a clicked number as int.
 */
package com.lanmenix.interfaces;

public interface OnKeyClickedListener {
    void onNumberClicked(int number);
}

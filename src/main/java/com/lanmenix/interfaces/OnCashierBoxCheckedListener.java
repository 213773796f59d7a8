/*
 * Callback contract that reports the position of a cashier box that was checked.
 */
package com.lanmenix.interfaces;

public interface OnCashierBoxCheckedListener {
    void onCashierBoxChecked(int position);
}

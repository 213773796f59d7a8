package com.lanmenix.interfaces;

/**
 * The password keyboard's keys: a digit, or delete.
 */
public interface OnPasswordKeyListener {
    void onNumberClicked(int number);

    void onDelete();
}

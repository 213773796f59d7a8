/*
 * A one-method callback that receives a completed password as String.
 */
package com.lanmenix.interfaces;

public interface OnPasswordCompleteListener {
    void onPasswordComplete(String password);
}

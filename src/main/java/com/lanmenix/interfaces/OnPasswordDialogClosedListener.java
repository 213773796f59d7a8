/*
 * A no-argument callback for when a password dialog has closed.
 */
package com.lanmenix.interfaces;

public interface OnPasswordDialogClosedListener {
    void onPasswordDialogClosed();
}

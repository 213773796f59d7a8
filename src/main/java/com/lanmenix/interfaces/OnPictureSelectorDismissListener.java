/*
 * PictureTypeSelector calls it when closed without a camera or gallery choice.
 */
package com.lanmenix.interfaces;

public interface OnPictureSelectorDismissListener {
    void onPictureSelectorDismiss();
}

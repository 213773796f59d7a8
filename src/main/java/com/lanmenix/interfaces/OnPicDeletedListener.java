/*
 * A one-method callback taking the int position of a deleted picture.
 */
package com.lanmenix.interfaces;

public interface OnPicDeletedListener {
    void onPicDeleted(int position);
}

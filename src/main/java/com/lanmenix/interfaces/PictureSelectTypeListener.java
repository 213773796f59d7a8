package com.lanmenix.interfaces;

public interface PictureSelectTypeListener {
    /** type 1 is the camera, anything else the gallery. */
    void onTypeChosen(int type);
}

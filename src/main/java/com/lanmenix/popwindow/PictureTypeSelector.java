/*
 * Asks for a picture source at the bottom of the screen, placed like CardPackageDialog. The dialog
 * is its own dismiss listener. The chosen flag is reset on each show and set by a camera or
 * gallery click, and onDismiss uses it to decide whether the close counts as giving up.
 */
package com.lanmenix.popwindow;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.lanmenix.interfaces.OnPictureSelectorDismissListener;
import com.lanmenix.interfaces.PictureSelectTypeListener;
import com.lanmenix.scp50.R;

/**
 * Camera (type 1) or gallery (type 2) at the bottom of the screen. The dismiss listener hears
 * only a close without a choice.
 */
public class PictureTypeSelector extends BaseDialog implements View.OnClickListener,
        DialogInterface.OnDismissListener {
    private PictureSelectTypeListener listener;
    private OnPictureSelectorDismissListener dismissListener;
    private boolean chosen;

    public PictureTypeSelector(Context context, PictureSelectTypeListener listener) {
        super(context);
        this.listener = listener;
        // Registered in the constructor; a later setOnDismissListener call would take its place.
        setOnDismissListener(this);
    }

    public void setOnPictureSelectorDismissListener(OnPictureSelectorDismissListener listener) {
        this.dismissListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.picture_type_selector);
        findViewById(R.id.picture_type_selector_camera).setOnClickListener(this);
        findViewById(R.id.picture_type_selector_gallery).setOnClickListener(this);
        findViewById(R.id.picture_type_selector_cancel).setOnClickListener(this);
        CardPackageDialog.toBottom(getWindow());
    }

    @Override
    public void show() {
        // Each showing starts with no choice made.
        chosen = false;
        super.show();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Set before dismiss so that onDismiss sees it. Cancel, back or a touch outside leave it
        // false and reach the dismiss listener.
        chosen = id != R.id.picture_type_selector_cancel;
        dismiss();
        if (id == R.id.picture_type_selector_camera) {
            // Camera is reported as 1 and gallery as 2, after the dialog has been dismissed.
            listener.onTypeChosen(1);
        } else if (id == R.id.picture_type_selector_gallery) {
            listener.onTypeChosen(2);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (!chosen && dismissListener != null) {
            dismissListener.onPictureSelectorDismiss();
        }
    }
}

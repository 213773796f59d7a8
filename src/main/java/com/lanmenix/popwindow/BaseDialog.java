package com.lanmenix.popwindow;

import android.app.Dialog;
import android.content.Context;

import com.lanmenix.scp50.R;

/**
 * A dialog without title bar or frame: its content layout is all that shows.
 */
public class BaseDialog extends Dialog {

    public BaseDialog(Context context) {
        super(context, R.style.base_dialog);
    }
}

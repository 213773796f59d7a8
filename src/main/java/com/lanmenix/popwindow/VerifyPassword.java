/*
 * Builds and shows a bottom-anchored password dialog with a custom keyboard and a digit frame.
 * Each key press only adds or removes a mark in the frame. Once the keyboard reports a full
 * password, the input area is swapped for a progress view and the password goes to the caller's
 * listener. The dialog then stays open until dismiss is called. The cancel button cancels the
 * dialog and notifies an optional closed listener.
 */
package com.lanmenix.popwindow;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanmenix.interfaces.OnKeyClickedListener;
import com.lanmenix.interfaces.OnPasswordCompleteListener;
import com.lanmenix.interfaces.OnPasswordDialogClosedListener;
import com.lanmenix.interfaces.OnPasswordKeyListener;
import com.lanmenix.scp50.R;
import com.lanmenix.widget.Keyboard;
import com.lanmenix.widget.NumberFrame;

public class VerifyPassword implements View.OnClickListener, OnKeyClickedListener,
        OnPasswordKeyListener, OnPasswordCompleteListener {
    private BaseDialog dialog;
    private OnPasswordCompleteListener listener;
    private NumberFrame passwordArea;
    private LinearLayout inputArea;
    private LinearLayout progress;
    private OnPasswordDialogClosedListener closedListener;

    public VerifyPassword(Context context, String title, OnPasswordCompleteListener listener) {
        // Shown first, so the window setup below happens after the dialog's own onCreate.
        BaseDialog dialog = new BaseDialog(context);
        dialog.show();
        Window window = dialog.getWindow();
        // Returning here leaves every field unset, including dialog and listener.
        if (window == null)
            return;
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.BOTTOM;
        window.setAttributes(params);
        window.setContentView(R.layout.input_password);
        passwordArea = window.findViewById(R.id.input_password_show);
        Keyboard keyboard = window.findViewById(R.id.input_password_keyboard);
        ImageButton cancelButton = window.findViewById(R.id.input_password_cancel);
        inputArea = window.findViewById(R.id.input_password_edit);
        progress = window.findViewById(R.id.input_password_progress);
        TextView titleTV = window.findViewById(R.id.input_password_title);
        titleTV.setText(title);
        // The keyboard reports both each key and the finished password to this object.
        keyboard.setOnPasswordCompleteListener(this);
        keyboard.setOnNumberClickedListener(this);
        cancelButton.setOnClickListener(this);
        this.listener = listener;
        window.setWindowAnimations(R.style.bottom_appearence);
        // Assigned last; until here, the local of the same name shadows this field.
        this.dialog = dialog;
    }

    public VerifyPassword(Context context, OnPasswordCompleteListener listener) {
        // Builds the same dialog with the default prompt string as its title.
        this(context, context.getResources().getString(R.string.verify_pwd_prompt), listener);
    }

    public void setOnCancelListener(OnPasswordDialogClosedListener listener) {
        this.closedListener = listener;
    }

    @Override
    public void onClick(View v) {
        // Only the cancel button uses this handler, so any click here cancels.
        dialog.cancel();
        if (closedListener != null)
            closedListener.onPasswordDialogClosed();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    @Override
    public void onNumberClicked(int number) {
        // The digit is ignored; the frame only shows one more filled place, and the password text
        // arrives later through onPasswordComplete.
        passwordArea.addValue();
    }

    @Override
    public void onDelete() {
        passwordArea.deleteValue();
    }

    @Override
    public void onPasswordComplete(String password) {
        // INVISIBLE keeps the input area's space, so the dialog keeps its size while the progress
        // view shows.
        inputArea.setVisibility(View.INVISIBLE);
        progress.setVisibility(View.VISIBLE);
        // The dialog stays open here; the caller must call dismiss after checking the password.
        listener.onPasswordComplete(password);
    }
}

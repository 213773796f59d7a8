/*
 * onCreate fills in the layout from values the constructors store, so title, message, button text
 * and button count must be given at construction. The confirm listener is read only at click time,
 * so it can be set at any point before the click. onClick separates the two outcomes: cancel goes
 * through cancel(), and confirm goes through dismiss() and OnConfirmListener.
 */
package com.lanmenix.popwindow;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lanmenix.scp50.R;

/**
 * A title, a message and confirm / cancel buttons. Cancel (and back) cancels the dialog, so a
 * DialogInterface.OnCancelListener hears it; confirm dismisses it and calls OnConfirmListener.
 * With singleButton only the confirm button shows.
 */
public class CommonAlertDialog extends BaseDialog implements View.OnClickListener {
    private String title;
    private String msg;
    private String confirmText;
    private boolean singleButton;
    private OnConfirmListener confirmListener;

    public interface OnConfirmListener {
        void onConfirm();
    }

    public CommonAlertDialog(Context context, String title, String msg) {
        this(context, title, msg, false);
    }

    public CommonAlertDialog(Context context, String title, String msg, boolean singleButton) {
        super(context);
        this.title = title;
        this.msg = msg;
        this.singleButton = singleButton;
    }

    /**
     * This constructor always gives two buttons, and it is the only one that replaces the confirm
     * button's text.
     */
    public CommonAlertDialog(Context context, String title, String msg, String confirmText) {
        this(context, title, msg, false);
        this.confirmText = confirmText;
    }

    public void setOnConfirmListener(OnConfirmListener listener) {
        this.confirmListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_alert_dialog);
        TextView titleView = findViewById(R.id.common_alert_dialog_title);
        TextView msgView = findViewById(R.id.common_alert_dialog_msg);
        Button confirm = findViewById(R.id.common_alert_dialog_confirm);
        Button cancel = findViewById(R.id.common_alert_dialog_cancel);
        titleView.setText(title);
        // A null or empty message removes the message view, leaving only the title and the
        // buttons.
        if (msg == null || msg.equals("")) {
            msgView.setVisibility(View.GONE);
        } else {
            msgView.setText(msg);
        }
        if (confirmText != null) {
            confirm.setText(confirmText);
        }
        if (singleButton) {
            cancel.setVisibility(View.GONE);
        }
        confirm.setOnClickListener(this);
        cancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.common_alert_dialog_cancel) {
            // cancel() fires any cancel listener and then closes the dialog; returning here keeps
            // OnConfirmListener silent.
            cancel();
            return;
        }
        // dismiss() does not fire the cancel listener; without a confirm listener the button only
        // closes the dialog.
        dismiss();
        if (confirmListener != null) {
            confirmListener.onConfirm();
        }
    }
}

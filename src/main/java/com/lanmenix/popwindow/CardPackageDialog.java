/*
 * Shows the card options as a full-width sheet at the bottom of the screen. onCreate sets the
 * layout, hides the show button for the default card and routes all three buttons to onClick.
 * onClick closes the dialog and then tells the listener which action was picked; cancel only
 * closes it.
 */
package com.lanmenix.popwindow;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.lanmenix.scp50.R;

/**
 * A card's options at the bottom of the screen: show it on the home page (only for a card that
 * is not the default) and delete it.
 */
public class CardPackageDialog extends BaseDialog implements View.OnClickListener {
    private OnCPDialogBtnClickedListener listener;
    private boolean notDefault;

    public interface OnCPDialogBtnClickedListener {
        void onShowBtnClicked();

        void onDeleteBtnClicked();
    }

    public CardPackageDialog(Activity activity, OnCPDialogBtnClickedListener listener,
                             boolean notDefault) {
        super(activity);
        this.listener = listener;
        this.notDefault = notDefault;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.card_package_dialog);
        View show = findViewById(R.id.card_package_dialog_show);
        show.setVisibility(notDefault ? View.VISIBLE : View.GONE);
        show.setOnClickListener(this);
        findViewById(R.id.card_package_dialog_delete).setOnClickListener(this);
        findViewById(R.id.card_package_dialog_cancel).setOnClickListener(this);
        toBottom(getWindow());
    }

    /**
     * Shared with PictureTypeSelector: it stretches the window to full width and pins it to the
     * bottom. A null window is left alone.
     */
    static void toBottom(Window window) {
        if (window == null)
            return;
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.BOTTOM;
        window.setAttributes(params);
    }

    @Override
    public void onClick(View v) {
        // Every button dismisses first, so the dialog is already closed when the listener runs;
        // cancel calls no listener.
        dismiss();
        if (v.getId() == R.id.card_package_dialog_show) {
            listener.onShowBtnClicked();
        } else if (v.getId() == R.id.card_package_dialog_delete) {
            listener.onDeleteBtnClicked();
        }
    }
}

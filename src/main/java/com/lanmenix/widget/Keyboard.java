/*
 * Builds a four-row grid of buttons in code and keeps the typed digits in a buffer that only
 * onClick changes. Each button carries its value in its tag; onClick reads it back, updates the
 * buffer, then tells the key listener and, when the buffer reaches full length, the complete
 * listener.
 */
package com.lanmenix.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.lanmenix.interfaces.OnPasswordCompleteListener;
import com.lanmenix.interfaces.OnPasswordKeyListener;
import com.lanmenix.scp50.R;

/**
 * The password keyboard: digits 0-9 and delete. Each key is reported to the key listener; the
 * PASSWORD_LENGTH-th digit completes the password, and further digits are ignored until one is
 * deleted.
 */
public class Keyboard extends LinearLayout implements View.OnClickListener {
    public static final int PASSWORD_LENGTH = 6;
    private static final int DELETE = -1;
    /**
     * Read three at a time into rows: 1-9 fill the first three rows, and the bottom row is an
     * invisible spacer (-2), 0 and delete, which keeps 0 in the middle column.
     */
    private static final int[] KEYS = {1, 2, 3, 4, 5, 6, 7, 8, 9, -2, 0, DELETE};
    private final StringBuilder password = new StringBuilder();
    private OnPasswordCompleteListener completeListener;
    private OnPasswordKeyListener keyListener;

    public Keyboard(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LinearLayout row = null;
        for (int i = 0; i < KEYS.length; i++) {
            // Twelve keys give four rows; i = 0 always creates a row first, so row is set before
            // the first addView into it.
            if (i % 3 == 0) {
                row = new LinearLayout(context);
                addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            Button key = new Button(context);
            key.setTag(KEYS[i]);
            if (KEYS[i] == DELETE) {
                key.setText(R.string.keyboard_delete);
            } else if (KEYS[i] >= 0) {
                key.setText(String.valueOf(KEYS[i]));
            } else {
                // INVISIBLE rather than GONE, so the spacer still takes its share of the row.
                key.setVisibility(INVISIBLE);
            }
            key.setOnClickListener(this);
            // Zero width with weight 1 splits each row into three equal keys.
            row.addView(key, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }

    public void setOnPasswordCompleteListener(OnPasswordCompleteListener listener) {
        this.completeListener = listener;
    }

    public void setOnNumberClickedListener(OnPasswordKeyListener listener) {
        this.keyListener = listener;
    }

    @Override
    public void onClick(View v) {
        int key = (int) v.getTag();
        if (key == DELETE) {
            // Delete on an empty buffer is silent; the key listener hears no onDelete.
            if (password.length() == 0)
                return;
            password.deleteCharAt(password.length() - 1);
            if (keyListener != null)
                keyListener.onDelete();
            return;
        }
        // Digits beyond the full length are dropped without telling either listener.
        if (password.length() >= PASSWORD_LENGTH)
            return;
        password.append(key);
        if (keyListener != null)
            keyListener.onNumberClicked(key);
        // Fires only when the length reaches exactly PASSWORD_LENGTH, so it fires again only after
        // a delete and a new digit.
        if (password.length() == PASSWORD_LENGTH && completeListener != null)
            completeListener.onPasswordComplete(password.toString());
    }
}

/*
 * Draws a row of PASSWORD_LENGTH boxes with a dot in the first count of them; count is its only
 * state, moves by one per addValue or deleteValue, and stays within 0 to PASSWORD_LENGTH.
 */
package com.lanmenix.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The password boxes above the Keyboard: one box per digit, a dot in each box typed so far.
 */
public class NumberFrame extends View {
    private final Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int count;

    public NumberFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setColor(Color.GRAY);
        boxPaint.setStrokeWidth(2);
        dotPaint.setColor(Color.BLACK);
    }

    public void addValue() {
        if (count < Keyboard.PASSWORD_LENGTH) {
            count++;
            invalidate();
        }
    }

    public void deleteValue() {
        if (count > 0) {
            count--;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A 300 by 60 view gives six 50-pixel boxes and dots of radius min(50, 60) / 8 = 6.25.
        float box = (float) getWidth() / Keyboard.PASSWORD_LENGTH;
        float height = getHeight();
        for (int i = 0; i < Keyboard.PASSWORD_LENGTH; i++) {
            // The 1-pixel inset keeps each box's stroke inside its slot and leaves a small gap
            // between neighbours.
            canvas.drawRect(i * box + 1, 1, (i + 1) * box - 1, height - 1, boxPaint);
            if (i < count) {
                canvas.drawCircle(i * box + box / 2, height / 2, Math.min(box, height) / 8, dotPaint);
            }
        }
    }
}

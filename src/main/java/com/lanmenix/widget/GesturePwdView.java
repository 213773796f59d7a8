/*
 * Turns touches into a sequence of cell indices and, on lift, into a status code for the listener.
 * onTouchEvent feeds each touch point to addCellAt, which appends at most one cell; finishGesture
 * joins the cells into the password string and advances validationStatus; onDraw paints dots,
 * lines and the trailing segment from that same state. For a verify flow the owner calls
 * setOriginalPwd and setValidationStatus(STATUS_VERIFY) before the first gesture; otherwise the
 * view starts in first-entry mode.
 */
package com.lanmenix.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The 3x3 gesture pad. Cells are numbered 0-8 row by row and the password is their digits in the
 * order drawn; a line that passes over an unused cell takes it too. A gesture of fewer than
 * MIN_POINTS cells gives 1006 and leaves the status as it was. Otherwise, by validation status:
 * 1001 (first entry) keeps it and goes to 1002 (first done); 1002 gives 1008 (set) when the second
 * entry matches, else 1007; 1003 (verify) gives 1004 (verified) when it matches the original,
 * else 1005. The drawn gesture stays, red after an error, until the next touch or reset().
 */
public class GesturePwdView extends View {
    public static final int STATUS_FIRST = 1001;
    public static final int STATUS_FIRST_DONE = 1002;
    public static final int STATUS_VERIFY = 1003;
    public static final int STATUS_VERIFIED = 1004;
    public static final int STATUS_ERROR = 1005;
    public static final int STATUS_TOO_SHORT = 1006;
    public static final int STATUS_MISMATCH = 1007;
    public static final int STATUS_SET = 1008;
    /**
     * Counts the midway cells added automatically, so a straight stroke from 0 to 8 already gives
     * three cells (0, 4, 8).
     */
    private static final int MIN_POINTS = 4;

    private final List<Integer> cells = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnGestureFinishListener listener;
    /**
     * Only successful outcomes move this on; errors and too-short gestures leave it, so the user
     * simply tries again in the same mode.
     */
    private int validationStatus = STATUS_FIRST;
    private String originalPwd;
    private String firstPwd;
    /**
     * Set by finishGesture after a failed outcome and read by onDraw to paint red; cleared only by
     * reset().
     */
    private boolean error;
    /**
     * True while the finger is down, which makes onDraw add the segment from the last cell to the
     * finger.
     */
    private boolean drawing;
    private float touchX, touchY;

    public interface OnGestureFinishListener {
        void OnGestureFinish(int state, String gesturePwd, List<Integer> gesturePwdArray);
    }

    public GesturePwdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnGestureFinishListener(OnGestureFinishListener listener) {
        this.listener = listener;
    }

    public void setOriginalPwd(String originalPwd) {
        this.originalPwd = originalPwd;
    }

    public void setValidationStatus(int status) {
        this.validationStatus = status;
    }

    public int getValidationStatus() {
        return validationStatus;
    }

    public void reset() {
        cells.clear();
        error = false;
        drawing = false;
        invalidate();
    }

    /**
     * The pad is a square of side min(width, height) centred in the view; a 300 by 450 view gives
     * 100-pixel cells.
     */
    private float cellSize() {
        return Math.min(getWidth(), getHeight()) / 3f;
    }

    private float centerX(int cell) {
        // With that 300 by 450 view, cell 4 sits at x = 0 + 1.5 * 100 = 150 and y = (450 - 300) /
        // 2 + 150 = 225.
        return (getWidth() - 3 * cellSize()) / 2 + (cell % 3 + 0.5f) * cellSize();
    }

    private float centerY(int cell) {
        return (getHeight() - 3 * cellSize()) / 2 + (cell / 3 + 0.5f) * cellSize();
    }

    private void addCellAt(float x, float y) {
        // A touch only selects a cell within 35% of a cell size of its centre, so points between
        // dots select nothing; the first unused cell in range wins.
        float radius = cellSize() * 0.35f;
        for (int cell = 0; cell < 9; cell++) {
            if (Math.hypot(x - centerX(cell), y - centerY(cell)) > radius || cells.contains(cell))
                continue;
            if (!cells.isEmpty()) {
                int last = cells.get(cells.size() - 1);
                // the cell midway between the last and this one, when there is one
                if ((last / 3 + cell / 3) % 2 == 0 && (last % 3 + cell % 3) % 2 == 0) {
                    int middle = (last + cell) / 2;
                    // A middle cell already used is not repeated; the line just passes over it.
                    if (!cells.contains(middle))
                        cells.add(middle);
                }
            }
            cells.add(cell);
            return;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        touchX = event.getX();
        touchY = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch clears the previous gesture and its red state first.
                reset();
                drawing = true;
                addCellAt(touchX, touchY);
                break;
            case MotionEvent.ACTION_MOVE:
                addCellAt(touchX, touchY);
                break;
            case MotionEvent.ACTION_UP:
                drawing = false;
                // A lift that touched no cell reports nothing.
                if (!cells.isEmpty())
                    finishGesture();
                break;
        }
        invalidate();
        // Returning true keeps the MOVE and UP events of this gesture coming to this view.
        return true;
    }

    private void finishGesture() {
        StringBuilder builder = new StringBuilder();
        // Each cell index becomes one digit, so cells 0, 1, 2, 5 give "0125".
        for (int cell : cells)
            builder.append(cell);
        String pwd = builder.toString();
        int state;
        // Checked before the status, so a short gesture never changes firstPwd or
        // validationStatus.
        if (cells.size() < MIN_POINTS) {
            state = STATUS_TOO_SHORT;
        } else if (validationStatus == STATUS_FIRST) {
            firstPwd = pwd;
            state = validationStatus = STATUS_FIRST_DONE;
        } else if (validationStatus == STATUS_FIRST_DONE) {
            // A mismatch keeps STATUS_FIRST_DONE, so the next gesture is compared with the same
            // first entry.
            state = pwd.equals(firstPwd) ? STATUS_SET : STATUS_MISMATCH;
            if (state == STATUS_SET)
                validationStatus = STATUS_SET;
        } else if (validationStatus == STATUS_VERIFY) {
            state = pwd.equals(originalPwd) ? STATUS_VERIFIED : STATUS_ERROR;
            if (state == STATUS_VERIFIED)
                validationStatus = STATUS_VERIFIED;
        } else {
            // In any other status, including SET and VERIFIED, the gesture is neither reported nor
            // marked as an error.
            return;
        }
        error = state == STATUS_TOO_SHORT || state == STATUS_MISMATCH || state == STATUS_ERROR;
        if (listener != null)
            listener.OnGestureFinish(state, pwd, new ArrayList<>(cells));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = cellSize();
        int color = error ? Color.rgb(229, 57, 53) : Color.rgb(3, 169, 244);
        paint.setStrokeWidth(size / 30);
        paint.setColor(color);
        // Lines are drawn before the circles so the dots paint over the line ends.
        for (int i = 1; i < cells.size(); i++) {
            canvas.drawLine(centerX(cells.get(i - 1)), centerY(cells.get(i - 1)),
                    centerX(cells.get(i)), centerY(cells.get(i)), paint);
        }
        if (drawing && !cells.isEmpty()) {
            int last = cells.get(cells.size() - 1);
            canvas.drawLine(centerX(last), centerY(last), touchX, touchY, paint);
        }
        for (int cell = 0; cell < 9; cell++) {
            boolean selected = cells.contains(cell);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(selected ? color : Color.LTGRAY);
            canvas.drawCircle(centerX(cell), centerY(cell), size * 0.3f, paint);
            if (selected) {
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(centerX(cell), centerY(cell), size * 0.1f, paint);
            }
        }
        paint.setStyle(Paint.Style.FILL);
    }
}

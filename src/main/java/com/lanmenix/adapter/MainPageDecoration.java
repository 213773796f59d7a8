/*
 * Draws the home list's separators and reserves room for them, using MainPageAdapter's row types
 * and position checks. getItemOffsets adds space below each row: the divider height below card,
 * header and message rows, and a fixed gap only below the last line of function entries. onDraw
 * then paints into that space: full-width dividers under card and header rows, white fill plus a
 * closing divider for the last function line, and indented dividers between message rows. It works
 * only with MainPageAdapter, which it casts to.
 */
package com.lanmenix.adapter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lanmenix.scp50.R;
import com.lanmenix.util.Utility;

public class MainPageDecoration extends RecyclerView.ItemDecoration {

    private Drawable divider;

    private int dividerHeight;

    private Paint paint;

    private int funInterval;

    public MainPageDecoration(Context context) {
        // The divider drawable's intrinsic height sets both the reserved space and the drawn
        // thickness.
        divider = context.getResources().getDrawable(R.drawable.split_horizontal);
        dividerHeight = divider.getIntrinsicHeight();
        paint = new Paint();
        paint.setColor(Color.WHITE);
        // The 20 dp gap below the function grid.
        funInterval = Utility.dp2px(context, 20);
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.onDraw(c, parent, state);
        int childCount = parent.getChildCount();
        MainPageAdapter adapter = (MainPageAdapter) parent.getAdapter();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            if (child == null) {
                continue;
            }
            int bottom = child.getBottom();
            // top holds the lower edge of the divider band that begins at the child's bottom.
            int top = bottom + dividerHeight;
            int right = parent.getWidth();
            int position = parent.getChildLayoutPosition(child);
            if (adapter == null) {
                break;
            }
            int type = adapter.getItemViewType(position);
            switch (type) {
                case MainPageAdapter.TYPE_CARD:
                case MainPageAdapter.TYPE_FUNCTION_GROUP:
                case MainPageAdapter.TYPE_MESSAGE_GROUP:
                    divider.setBounds(0, bottom, right, top);
                    divider.draw(c);
                    break;
                case MainPageAdapter.TYPE_FUNCTION_CHILD:
                    if (adapter.isLastFunLine(position)) {
                        // White fills cover the gap under the last function line and the area to
                        // the right of each entry on it, so a partly filled row shows no
                        // background there.
                        c.drawRect(0, bottom, child.getRight(), bottom + funInterval, paint);
                        c.drawRect(
                                child.getRight(), child.getTop(), right,
                                child.getBottom() + funInterval, paint);
                        if (adapter.isLastFunItem(position)) {
                            // The divider sits at the bottom of the gap, drawn once for the last
                            // function entry only.
                            int top2 = bottom + funInterval - dividerHeight;
                            divider.setBounds(0, top2, right, top2 + dividerHeight);
                            divider.draw(c);
                        }
                    }
                    break;
                case MainPageAdapter.TYPE_MESSAGE_CHILD:
                    if (!adapter.isLastItem(position)) {
                        // Message dividers start at the child's start padding, with white filling
                        // the indent; the last row gets none.
                        int left = child.getPaddingStart();
                        c.drawRect(0, bottom, left, top, paint);
                        divider.setBounds(left, bottom, right, top);
                        divider.draw(c);
                    }
                    break;
            }
        }
    }

    @Override
    public void getItemOffsets(
            @NonNull Rect outRect, @NonNull View view,
            @NonNull RecyclerView parent,
            @NonNull RecyclerView.State state) {
        MainPageAdapter adapter = (MainPageAdapter) parent.getAdapter();
        int position = parent.getChildLayoutPosition(view);
        if (adapter == null) {
            return;
        }
        int type = adapter.getItemViewType(position);
        // Function entries not on the last line get no bottom offset, so grid rows touch; every
        // other row reserves exactly the divider height drawn in onDraw.
        if (type == MainPageAdapter.TYPE_FUNCTION_CHILD) {
            if (adapter.isLastFunLine(position)) {
                outRect.bottom = funInterval;
            }
        } else {
            outRect.bottom = dividerHeight;
        }
    }

}

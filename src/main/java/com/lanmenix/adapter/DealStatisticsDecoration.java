/*
 * Uses kind to classify every child from the adapter's view types, so getItemOffsets and onDraw
 * always agree. A header row, other than the first row, gets a top gap of headerGap. An item whose
 * previous row is not a header gets a top offset of dividerHeight. onDraw paints the divider into
 * that reserved space, from paddingStart to the right edge.
 */
package com.lanmenix.adapter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lanmenix.scp50.R;
import com.lanmenix.util.Utility;

/**
 * A gap above each category header and an indented divider above each item that follows another
 * item, in a DealStatisticsAdapter list.
 */
public class DealStatisticsDecoration extends RecyclerView.ItemDecoration {
    private Drawable divider;
    private int dividerHeight;
    private int headerGap;
    private int paddingStart;

    public DealStatisticsDecoration(Context context) {
        divider = context.getResources().getDrawable(R.drawable.split_horizontal);
        // The floor of 1 keeps a line and a positive offset even when the drawable reports no
        // intrinsic height (-1).
        dividerHeight = Math.max(divider.getIntrinsicHeight(), 1);
        // Both dp values are converted to pixels once, with the given context's density.
        headerGap = Utility.dp2px(context, 10.0F);
        paddingStart = Utility.dp2px(context, 20.0F);
    }

    /**
     * Returns TYPE_HEADER, 1 when a divider is wanted, or -1 for nothing. The first row (index 0)
     * and a view with no adapter position (-1) both get -1.
     */
    private int kind(RecyclerView parent, View view) {
        RecyclerView.Adapter adapter = parent.getAdapter();
        int index = parent.getChildAdapterPosition(view);
        if (adapter == null || index <= 0) {
            return -1;
        }
        if (adapter.getItemViewType(index) == DealStatisticsAdapter.TYPE_HEADER) {
            return DealStatisticsAdapter.TYPE_HEADER;
        }
        // An item directly under a header gets no divider. For example, header, item, item gives
        // -1 for the first item and 1 for the second.
        return adapter.getItemViewType(index - 1) == DealStatisticsAdapter.TYPE_HEADER ? -1 : 1;
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.onDraw(c, parent, state);
        for (int i = 0; i < parent.getChildCount(); i++) {
            View view = parent.getChildAt(i);
            if (kind(parent, view) == 1) {
                // The divider sits in the dividerHeight band that getItemOffsets reserved just
                // above the child's top.
                int top = view.getTop() - dividerHeight;
                divider.setBounds(paddingStart, top, parent.getWidth(), top + dividerHeight);
                divider.draw(c);
            }
        }
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view,
                               @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int kind = kind(parent, view);
        if (kind == DealStatisticsAdapter.TYPE_HEADER) {
            // outRect starts at zero, so rows of kind -1 keep no extra space.
            outRect.top = headerGap;
        } else if (kind == 1) {
            outRect.top = dividerHeight;
        }
    }
}

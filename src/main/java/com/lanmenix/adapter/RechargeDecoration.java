/*
 * Draws a horizontal divider above bank-card, other-group and other-child rows in a list whose
 * adapter must be a RechargeAdapter. getItemOffsets reserves a gap the height of the divider's
 * intrinsic height above those rows. onDraw then fills that gap with a white block for the first
 * 20 dp and the divider drawable out to the right edge.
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

public class RechargeDecoration extends RecyclerView.ItemDecoration {
    private Drawable divider;
    private int dividerHeight;
    private Paint paint;
    private int paddingStart;

    public RechargeDecoration(Context context) {
        divider = context.getResources().getDrawable(R.drawable.split_horizontal);
        dividerHeight = divider.getIntrinsicHeight();
        paint = new Paint();
        paint.setColor(Color.WHITE);
        paddingStart = Utility.dp2px(context, 20.0F);
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.onDraw(c, parent, state);
        int childCount = parent.getChildCount();
        RechargeAdapter adapter = (RechargeAdapter) parent.getAdapter();
        for (int i = 0; i < childCount; i++) {
            View view = parent.getChildAt(i);
            if (view == null) continue;
            // The gap sits directly above the child: with a child top of 300 and a divider height
            // of 2, it spans 298 to 300.
            int bottom, top = view.getTop() - dividerHeight;
            bottom = top + dividerHeight;
            int width = parent.getWidth();
            int index = parent.getChildLayoutPosition(view);
            // Without an adapter there is no row type to check, so nothing is drawn.
            if (adapter == null) return;
            int type = adapter.getItemViewType(index);
            if (type == RechargeAdapter.TYPE_BANK_CARD
                    || type == RechargeAdapter.TYPE_OTHER_GROUP
                    || type == RechargeAdapter.TYPE_OTHER_CHILD) {
                // The white block covers the left inset, so the divider appears to start 20 dp in.
                c.drawRect(0, top, paddingStart, bottom, paint);
                divider.setBounds(paddingStart, top, width, bottom);
                divider.draw(c);
            }
        }
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view,
                               @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        RechargeAdapter adapter = (RechargeAdapter) parent.getAdapter();
        int index = parent.getChildLayoutPosition(view);
        if (adapter == null) return;
        int type = adapter.getItemViewType(index);
        if (type == RechargeAdapter.TYPE_BANK_CARD
                || type == RechargeAdapter.TYPE_OTHER_GROUP
                || type == RechargeAdapter.TYPE_OTHER_CHILD) {
            // Other row types get no offset, so wallet and confirm rows sit flush against their
            // neighbours.
            outRect.top = dividerHeight;
        }
    }
}

/*
 * Draws a header view supplied by the OnHeaderUpdateListener on top of the rows, not as one of the
 * list's children. The header is measured in onMeasure, refreshed and repositioned by
 * refreshHeader on each layout, scroll and visibility change, and painted last in dispatchDraw so
 * it covers the rows beneath. Scroll events reach this view through the ListFooter, which is the
 * list's actual scroll listener and forwards onScroll here.
 */
package com.lanmenix.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListView;

import com.lanmenix.interfaces.OnLoadingListener;

/**
 * An ExpandableListView that keeps the first visible group's header pinned at its top (pushed up
 * by the next group's row) and asks for the next page when scrolled to its end (see ListFooter).
 */
public class PinnedHeaderListView extends ExpandableListView implements AbsListView.OnScrollListener {
    private final ListFooter footer;
    private OnHeaderUpdateListener headerListener;
    private View header;
    private boolean headerVisible = true;

    public interface OnHeaderUpdateListener {
        View getPinnedHeader();

        void updatePinnedHeader(View headerView, int firstVisibleGroupPos);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        footer = new ListFooter(this);
        // ListFooter has made itself the scroll listener, so this view receives scrolls through
        // its forwarding field instead of replacing it and losing paging.
        footer.scrollListener = this;
    }

    public void setOnLoadingListener(OnLoadingListener listener) {
        footer.setOnLoadingListener(listener);
    }

    public void setOnHeaderUpdateListener(OnHeaderUpdateListener listener) {
        headerListener = listener;
        // The header is fetched once here; a non-null header is what lets refreshHeader use
        // headerListener.
        header = listener.getPinnedHeader();
        requestLayout();
    }

    public void setHeaderVisibility(boolean visible) {
        // While hidden, refreshHeader leaves the header where it was and dispatchDraw skips it.
        headerVisible = visible;
        refreshHeader();
        invalidate();
    }

    public void showFooterView() {
        footer.loading();
    }

    public void loadFinish() {
        footer.loadFinish();
    }

    public void loadError(String msg) {
        footer.loadError(msg);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (header != null) {
            measureChild(header, widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        refreshHeader();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // A header pushed wholly above the top, or laid out empty, has no bottom below 0 and is
        // not drawn.
        if (header != null && headerVisible && header.getBottom() > 0) {
            drawChild(canvas, header, getDrawingTime());
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        refreshHeader();
    }

    private void refreshHeader() {
        if (header == null || !headerVisible) {
            return;
        }
        int first = getFirstVisiblePosition();
        // Negative when the top row belongs to no group, such as the footer.
        int group = getPackedPositionGroup(getExpandableListPosition(first));
        if (group < 0) {
            // An empty layout makes dispatchDraw skip the header.
            header.layout(0, 0, 0, 0);
            return;
        }
        headerListener.updatePinnedHeader(header, group);
        // Measured again each time because updatePinnedHeader may have changed its content; width
        // fixed to the list, height free.
        measureChild(header, MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int height = header.getMeasuredHeight();
        int top = 0;
        // The next group's row pushes the pinned header up as it reaches it.
        View next = getChildAt(1);
        long nextPosition = getExpandableListPosition(first + 1);
        if (next != null && getPackedPositionType(nextPosition) == PACKED_POSITION_TYPE_GROUP
                && next.getTop() < height) {
            // With a 48-pixel header and the next group row at top 30, the header spans -18 to 30
            // and ends where that row begins.
            top = next.getTop() - height;
        }
        header.layout(0, top, getWidth(), top + height);
    }
}

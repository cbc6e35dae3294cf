/*
 * Reserves a gap below each list row and paints it with the paint's colour. getItemOffsets and
 * onDraw both ask hasLine, so a row gets painted only where space was reserved for it. A change to
 * one of them must also go into the other.
 */
package com.zalviren.p.fkj.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws a line of the given height and colour below every item of a vertical list. The last item
 * gets none unless setLastLineShow(true).
 */
public class SimpleItemDecoration extends RecyclerView.ItemDecoration {
    private final int height;
    private final Paint paint = new Paint();
    /**
     * False by default, so the last adapter item gets no gap until setLastLineShow(true) is
     * called.
     */
    private boolean lastLineShow;

    public SimpleItemDecoration(int height) {
        this(height, 0xfff2f2f2);
    }

    public SimpleItemDecoration(int height, int color) {
        this.height = height;
        paint.setColor(color);
    }

    public void setLastLineShow(boolean lastLineShow) {
        this.lastLineShow = lastLineShow;
    }

    private boolean hasLine(View view, RecyclerView parent) {
        int position = parent.getChildAdapterPosition(view);
        // Uses the adapter's count, not the number of rows on screen. With 5 items, positions 0 to
        // 3 get a line and position 4 gets none.
        return lastLineShow || position < parent.getAdapter().getItemCount() - 1;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(0, 0, 0, hasLine(view, parent) ? height : 0);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        // The line spans the list's width inside its left and right padding, not the child's own
        // width.
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (hasLine(child, parent)) {
                RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
                // The reserved gap starts below the child's bottom margin, so the rectangle fills
                // exactly the offset set in getItemOffsets.
                int top = child.getBottom() + lp.bottomMargin;
                c.drawRect(left, top, right, top + height, paint);
            }
        }
    }
}

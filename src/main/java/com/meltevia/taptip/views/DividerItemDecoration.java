/*
 * Paints a solid-colour divider after each RecyclerView item and reserves matching space: below
 * the item for VERTICAL, or to its right for HORIZONTAL. The constructor wraps the colour in a
 * ColorDrawable and validates the orientation. onDraw then picks drawVertical or drawHorizontal,
 * and getItemOffsets insets each item by the same amount.
 */
package com.meltevia.taptip.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * RecyclerView itemdecoration,
 * describe the space and style of particular itemView
 */

public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private static final int[] ATTRS = new int[]{android.R.attr.listDivider};

    public static final int HORIZONTAL = 0;

    public static final int VERTICAL = 1;

    private Drawable divider;

    private int orientation;

    private int color;

    private int offset;


    public DividerItemDecoration(Context context, int orientation,int offset,int color) {

        this.offset=offset;

        this.color=color;

        divider = new ColorDrawable(color);

        // Runs the orientation check, so any value other than 0 or 1 fails at construction with
        // IllegalArgumentException.
        setOrientation(orientation);
    }

    public void setOrientation(int orientation) {
        if(orientation != HORIZONTAL && orientation != VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
    }

    // draws the dividers
    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {

        // onDraw paints before the item views are drawn, so items cover any part of a divider
        // outside the reserved gap.
        super.onDraw(c, parent, state);

        if(orientation == VERTICAL) {
            drawVertical(c, parent);
        } else {
            drawHorizontal(c, parent);
        }
    }

    public void drawVertical(Canvas c, RecyclerView parent) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            RecyclerView v = new RecyclerView(parent.getContext());
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)child.getLayoutParams();

            // A ColorDrawable reports -1 for its intrinsic height. With offset 3 and a child
            // bottom plus margin of 100, the bounds run from 100 to 102: a 2-pixel strip, matching
            // the 2 pixels reserved below each item.
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + divider.getIntrinsicHeight();

            divider.setBounds(left, top, right, (bottom+offset));

            divider.draw(c);
        }
    }

    public void drawHorizontal(Canvas c, RecyclerView parent) {
        final int top = parent.getPaddingTop();
        final int bottom = parent.getHeight() - parent.getPaddingBottom();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)child.getLayoutParams();

            // Measured from the child's right edge plus its right margin. With an intrinsic width
            // of -1, offset 3 paints 2 pixels.
            final int left = child.getRight() + params.rightMargin;
            final int right = left + divider.getIntrinsicWidth();

            // As in drawVertical, offset fills the gap reserved at each item's right.
            divider.setBounds(left, top, right + offset, bottom);

            divider.draw(c);

        }
    }

    // reserves the space taken by the divider for each item
    @Override
    public void getItemOffsets(Rect outRect, int itemPosition, RecyclerView parent) {
        // Each orientation reserves the intrinsic size plus offset that its draw method paints.
        if(orientation == VERTICAL) {
            outRect.set(0, 0, 0, 0);
            // Every item, the last included, gets this inset. RecyclerView's default
            // getItemOffsets(Rect, View, RecyclerView, State) delegates to this overload.
            outRect.set(0, 0, 0, divider.getIntrinsicHeight()+offset);

        } else {
            outRect.set(0, 0, 0, 0);
            outRect.set(0, 0, divider.getIntrinsicWidth() + offset, 0);
        }
    }
}

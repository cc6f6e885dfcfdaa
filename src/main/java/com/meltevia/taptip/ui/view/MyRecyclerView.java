/*
 * A RecyclerView that measures its height against an AT_MOST bound far larger than any screen, so
 * it takes the full height of its content.
 */
package com.meltevia.taptip.ui.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class MyRecyclerView extends RecyclerView {

    public MyRecyclerView(Context context) {
        super(context);
    }

    public MyRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public MyRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    //高度不受限制，按内容完全展开
    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // The shift keeps the size within the bits MeasureSpec leaves after its two mode bits.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthSpec, expandSpec);
    }
}

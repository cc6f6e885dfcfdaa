// Stand-in for the percent-support-extends library's PercentLinearLayout
// (com.zhy.android.percent.support): the support library has no percent LinearLayout, and the
// app's layouts use no percent attributes on it, so it is a plain LinearLayout.
package com.zhy.android.percent.support;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class PercentLinearLayout extends LinearLayout {
    public PercentLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

/*
 * A profile row that inflates a two-text layout into itself and fills it from XML attributes: a
 * left label, a right value that falls back to "未知" when empty, and an edit icon shown unless the
 * editable attribute is false. setRightText later replaces the value with the same fallback and a
 * dark text color.
 */
package com.meltevia.taptip.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.meltevia.taptip.R;
import com.zhy.android.percent.support.PercentRelativeLayout;

public class MyProfileItem extends PercentRelativeLayout {
    View contentView = null;
    TextView leftText, rightText;

    public MyProfileItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        contentView = View.inflate(context, R.layout.layout_item_my_profile, this);
        leftText = (TextView) contentView.findViewById(R.id.text_profile_left);
        rightText = (TextView) contentView.findViewById(R.id.text_profile_right);
        // Attributes are read by index 0, 1 and 2 of the MyProfileItem styleable: left label,
        // right value and editable flag.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MyProfileItem);
        leftText.setText(a.getString(0));
        String rightStr = a.getString(1);
        rightText.setText(TextUtils.isEmpty(rightStr) ? "未知" : rightStr);
        // Editable defaults to true; a false value hides the icon with INVISIBLE, which keeps its
        // space so the texts stay in place.
        boolean isEditable = a.getBoolean(2, true);
        if (isEditable) {
            contentView.findViewById(R.id.text_profile_icon).setVisibility(VISIBLE);
        } else {
            contentView.findViewById(R.id.text_profile_icon).setVisibility(INVISIBLE);
        }
        a.recycle();
    }

    public void setRightText(String text) {
        if (rightText == null)
            rightText = (TextView) contentView.findViewById(R.id.text_profile_right);
        rightText.setText(TextUtils.isEmpty(text) ? "未知" : text);
        rightText.setTextColor(0xFF020202);
    }

    public MyProfileItem(Context context) {
        this(context, null);
    }

    public MyProfileItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
}

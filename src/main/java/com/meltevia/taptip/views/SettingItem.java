/*
 * A settings row that inflates its layout into itself and applies three XML attributes. The left
 * text is set only when given. The right text is shown when given and removed with GONE when not.
 * A next icon is visible unless the editable attribute is false, in which case it turns INVISIBLE
 * and keeps its space.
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

public class SettingItem extends PercentRelativeLayout {
    View contentView = null;

    public SettingItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        contentView = View.inflate(context, R.layout.setting_item, this);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SettingItem);
        String leftStr = a.getString(0);
        String rightStr = a.getString(1);
        boolean isEditable = a.getBoolean(2, true);
        // An empty left attribute keeps whatever text the inflated layout already has.
        if (!TextUtils.isEmpty(leftStr)) {
            ((TextView) contentView.findViewById(R.id.textLeft)).setText(leftStr);
        }

        // Attributes are read by index: 0 left text, 1 right text, 2 editable flag, which defaults
        // to true.
        if (!TextUtils.isEmpty(rightStr)) {
            contentView.findViewById(R.id.textRight).setVisibility(VISIBLE);
            ((TextView) contentView.findViewById(R.id.textRight)).setText(rightStr);
        } else {
            contentView.findViewById(R.id.textRight).setVisibility(GONE);
        }

        if (isEditable) {
            contentView.findViewById(R.id.icon_next_layout).setVisibility(VISIBLE);
        } else {
            contentView.findViewById(R.id.icon_next_layout).setVisibility(INVISIBLE);
        }
        a.recycle();
    }

    /**
     * Only the text changes; a right text made GONE in the constructor stays hidden after this
     * call.
     */
    public void setRightText(String text) {
        ((TextView) contentView.findViewById(R.id.textRight)).setText(text);
    }

    public SettingItem(Context context) {
        this(context, null);
    }

    public SettingItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
}

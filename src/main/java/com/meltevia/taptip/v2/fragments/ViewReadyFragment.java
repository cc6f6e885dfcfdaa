/*
 * Tracks whether the fragment has a live view, through a flag set when the view is created and
 * cleared when it is destroyed. It also offers subclasses an onPositionChanged hook that does
 * nothing by default.
 */
package com.meltevia.taptip.v2.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;

/**
 * 记录view是否已创建的fragment
 */

public class ViewReadyFragment extends Fragment implements PagedFragment{

    protected boolean viewReady = false;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewReady = true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        viewReady = false;
    }

    /**
     * 供子类重写,默认不做任何事
     */
    public void onPositionChanged(int isSelected){

    }
}

/*
 * Fragment that takes view clicks and ignores them until a subclass overrides onClick.
 */
package com.meltevia.taptip.fragments;

import android.support.v4.app.Fragment;
import android.view.View;

public class ClickableFragment extends Fragment implements View.OnClickListener {
    @Override
    public void onClick(View v) {

    }
}

package com.meltevia.taptip.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.meltevia.taptip.R;

/**
 * 引导页Fragment
 */

public class IntroFragment extends Fragment {

    private int position;

    public IntroFragment setPosition(int position) {
        this.position = position;
        return this;
    }

    /** The FragmentManager re-creates this page with the no-argument constructor after a restart. */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("position", position);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_intro, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState != null) position = savedInstanceState.getInt("position");
        ImageView imageView = (ImageView)view.findViewById(R.id.introImg);
        Glide.with(this).load(position)
                .asBitmap()
                .into(imageView);
    }
}

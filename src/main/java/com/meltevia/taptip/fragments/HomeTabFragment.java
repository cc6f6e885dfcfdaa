/*
 * Hosts a tab strip over a pager. Once its view is inflated and injected, it adds a single
 * scrollable tab and has the pager's page changes move the tab strip's selection.
 */
package com.meltevia.taptip.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meltevia.taptip.R;

import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link HomeTabFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class HomeTabFragment extends Fragment {

    @ViewInject(R.id.tapTabLayout) TabLayout tabLayout;
    @ViewInject(R.id.viewpager) ViewPager viewPager;

    private List<Fragment> fragments;

    public HomeTabFragment() {
        // Required empty public constructor
    }

    /**
     * Takes no arguments, so every instance starts the same.
     */
    public static HomeTabFragment newInstance() {
        HomeTabFragment fragment = new HomeTabFragment();
        return fragment;
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_index, container, false);
        x.view().inject(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupTabs();
    }

    /**
     * Runs once per created view. The tab strip is freshly inflated each time, so a recreated view
     * still ends up with one tab rather than a duplicate.
     */
    private void setupTabs() {

        fragments = new ArrayList<>();

        tabLayout.addTab(tabLayout.newTab().setText("所有"));

        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);

        // Page scrolls and selections in the pager move the tab indicator to match.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}

package com.meltevia.taptip.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meltevia.taptip.R;

import java.util.ArrayList;
import java.util.List;

import org.xutils.common.Callback;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 发现页
 */
public class DiscoveryFragment extends BaseFragment {

    Callback.Cancelable request;

    @ViewInject(R.id.disPager)
    ViewPager viewPager;

    List<Fragment> fragments = new ArrayList<Fragment>();

    public DiscoveryFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_discovery, container, false);
        x.view().inject(this, view);
        return view;
    }

    @Override
    protected void onDataLoaded(Object data) {

    }

    @Override
    protected void onDataRefreshed(Object data) {

    }

    @Override
    protected void onDataAppended(Object data) {
    }

    @Override
    protected void onDataFailed(Object data) {
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        registerEventBus();

    }

    // 初始化标签页和ViewPager
    private void registerEventBus() {
        TabLayout tabLayout = (TabLayout)getView().findViewById(R.id.disTabs);
        final String[] titles = {"热门", "收藏"};
        tabLayout.addTab(tabLayout.newTab().setText(titles[0]));
        tabLayout.addTab(tabLayout.newTab().setText(titles[1]));

        // A recreated view gets fresh pages; the adapter must not hand out ones already added.
        fragments.clear();
        fragments.add(new PagedListFragment());
        fragments.add(new HotListFragment());

        viewPager.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });
        tabLayout.setupWithViewPager(viewPager);
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void bindEvents() {
        if(fragments == null || fragments.size() == 0 || !(fragments.get(0) instanceof BaseFragment)) return;
        BaseFragment f = (BaseFragment)fragments.get(0);
        f.bindEvents();
    }
}

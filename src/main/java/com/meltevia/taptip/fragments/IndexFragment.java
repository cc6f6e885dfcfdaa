package com.meltevia.taptip.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltevia.taptip.R;
import com.meltevia.taptip.activities.MyMessageActivity;
import com.meltevia.taptip.config.AppConfigHandler;
import com.meltevia.taptip.util.ActivityNavigator;
import com.meltevia.taptip.util.PrefsUtils;
import com.meltevia.taptip.v2.fragments.ViewReadyFragment;

import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 首页
 */
public class IndexFragment extends ViewReadyFragment {

    @ViewInject(R.id.indexTabs)
    TabLayout tabLayout;

    @ViewInject(R.id.indexPager)
    ViewPager viewPager;

    @ViewInject(R.id.goMessage)
    ImageView messageIcon;

    @ViewInject(R.id.message_dian)
    TextView messageDot;

    Bundle savedState;

    List<Fragment> fragments = new ArrayList<>();

    public IndexFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        savedState = savedInstanceState;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_index, container, false);
        x.view().inject(this, view);
        bindMessageClick();
        setupViewPager();
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setUserVisibleHint(true);
    }

    private void setupViewPager() {
        final String[] titles = {"TAP", "TiP", "TOP"};
        int[] tabIcons = {R.drawable.home_tap_0_0, R.drawable.home_tip_1_0, R.drawable.home_top_2_0};
        int[] tabIconsSelected = {R.drawable.home_tap_0_1, R.drawable.home_tip_1_1, R.drawable.home_top_2_1};

        tabLayout.addTab(tabLayout.newTab().setText(titles[0]));
        tabLayout.addTab(tabLayout.newTab().setText(titles[1]));
        tabLayout.addTab(tabLayout.newTab().setText(titles[2]));

        // A recreated view gets fresh pages; the adapter must not hand out ones already added.
        fragments.clear();
        fragments.add(new IndexTabFragment("0"));
        fragments.add(new IndexTabFragment("1"));
        fragments.add(new IndexTabFragment("2"));

        viewPager.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }

            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        String messageText = AppConfigHandler.getPreference(AppConfigHandler.KEY_NOTIFICATION);
        if(!TextUtils.isEmpty(messageText)) {
            messageDot.setVisibility(View.VISIBLE);
        } else {
            messageDot.setVisibility(View.GONE);
        }
    }

    private void bindMessageClick() {
        messageIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String key = AppConfigHandler.KEY_NOTIFICATION;
                PrefsUtils.putString(x.app(), key, "");
                ActivityNavigator.startActivityOptionalFinish(IndexFragment.this.getActivity(), MyMessageActivity.class, false);
            }
        });
    }

}

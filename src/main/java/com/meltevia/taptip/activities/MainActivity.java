/*
 * Hosts the main tab screen: a ViewPager holding four fragments, with clickable tab views that
 * highlight the page's icon and label. setupPages builds the fragment list and adapter once, and
 * first shows an ad dialog whose close triggers a phone-binding check. Taps on the tab bar and
 * pager swipes both end in selectTab, which moves the pager, tells a BaseFragment page it was
 * selected and swaps the highlight. The activity registers with EventBus in onCreate and
 * unregisters in onDestroy, and it asks for confirmation before the back key exits.
 */
package com.meltevia.taptip.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meltevia.taptip.R;
import com.meltevia.taptip.startup.UserBootstrap;
import com.meltevia.taptip.fragments.BaseFragment;
import com.meltevia.taptip.fragments.DiscoveryFragment;
import com.meltevia.taptip.fragments.IndexFragment;
import com.meltevia.taptip.fragments.MeFragment2;
import com.meltevia.taptip.fragments.ZoneFragment;
import com.meltevia.taptip.util.ActivityNavigator;
import com.meltevia.taptip.v2.actvities.ModifyPhoneActivity;
import com.meltevia.taptip.config.ProfileGuard;
import com.meltevia.taptip.ui.dialog.AdInfoDialog;
import com.umeng.message.PushAgent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class MainActivity extends BaseActivity {


    private ViewPager viewPager;
    private View selectedTabIcon;
    private View selectedTabLabel;
    private View tabView2;
    private View tabView3;
    private View tabView4;
    private View tabView5;

    private PushAgent pushAgent;


    private Fragment currentFragment;

    private List<Fragment> fragments = new ArrayList<Fragment>();
    /**
     * Holds the latest instance weakly, so this static field does not keep a destroyed activity in
     * memory.
     */
    public static WeakReference<Activity> activityRef;

    @Override
    protected void onCreate(Bundle savedInstanceState) {



        super.onCreate(savedInstanceState);

        activityRef=new WeakReference<Activity>(this);
        registerEventBus();

        setContentView(R.layout.activity_main);

        setupPages();
    }

    @Override
    protected void onResume() {


        super.onResume();
    }

    private void setupPages() {
        initExtras();



        UserBootstrap.showAdInfo(this, new AdInfoDialog.Callback(){

            @Override
            public void onResult(Object o) {

            }

            @Override
            public void onClose() {

                // The phone check starts only after the ad dialog closes. On failure it
                // initialises the user and offers to open ModifyPhoneActivity, while cancelling
                // only closes the prompt.
                ProfileGuard.checkPhoneBound(new ProfileGuard.ResultListener() {
                    @Override
                    public void onSuccess(String s) {

                    }

                    @Override
                    public void onFailure(String s) {

                        UserBootstrap.initUser(MainActivity.this);
                        new AlertDialog.Builder(MainActivity.this)
                                .setTitle("暂未绑定手机号?")
                                .setPositiveButton("去绑定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {


                                        Intent intent = new Intent(MainActivity.this, ModifyPhoneActivity.class);

                                        startActivity(intent);
                                    }
                                })
                                .setNegativeButton("取消", null)
                                .show();

                    }
                });



            }


        });



        // The size check makes sure the four pages are created only once, even if setupPages runs
        // again.
        if(fragments.size()==0){

            fragments.add(new IndexFragment());
            fragments.add(new DiscoveryFragment());
            fragments.add(new ZoneFragment());
            fragments.add(new MeFragment2());



        }

        if (viewPager == null) {
            viewPager = (ViewPager) findViewById(R.id.containers);
            // A limit of 4 with four pages keeps all three non-visible pages alive, so switching
            // tabs never destroys a fragment's view.
            viewPager.setOffscreenPageLimit(4);

            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // Pages 0 to 3 map to the tab views state_1, state_2, state_4 and state_5; the
                    // tab between them opens an activity instead of a page.
                    switch (position) {
                        case 0:
                            selectTab(0, tabView2 == null ? findViewById(R.id.state_1) : tabView2);
                            break;
                        case 1:

                            selectTab(1, tabView3 == null ? findViewById(R.id.state_2) : tabView3);
                            break;
                        case 2:


                            selectTab(2, tabView4 == null ? findViewById(R.id.state_4) : tabView4);
                            break;
                        case 3:
                            selectTab(3, tabView5 == null ? findViewById(R.id.state_5) : tabView5);

                            break;
                        default:
                            break;
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }

            });
            viewPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {

                @Override
                public Fragment getItem(int position) {
                    return fragments.get(position);
                }

                // After a restart the pager shows the fragments it restored, not new ones from
                // getItem: the list takes them, so results and tab callbacks reach those pages.
                @Override
                public Object instantiateItem(ViewGroup container, int position) {
                    Fragment fragment = (Fragment) super.instantiateItem(container, position);
                    fragments.set(position, fragment);
                    return fragment;
                }

                @Override
                public int getCount() {
                    return 4;
                }
            });
        }

        // Page 0 is highlighted at start-up even though no page-change callback fires for the
        // initial item.
        selectTab(0, tabView2 == null ? findViewById(R.id.state_1) : tabView2);

    }



    /**
     * initial extras
     */
    private void initExtras() {

    }


    public void click_1(View view) {
        selectTab(0, view);
    }


    public void click_2(View view) {
        selectTab(1, view);


    }

     @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
       public void click_3(View view) throws Exception {


        // This tab does not change the pager: it starts TTTActivity and leaves this activity
        // running.
        ActivityNavigator.startActivityOptionalFinish(this, TTTActivity.class, false);


    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Forwards every result to the fragment of the visible page, in addition to the normal
        // dispatch done by super.
        fragments.get(viewPager.getCurrentItem()).onActivityResult(requestCode, resultCode, data);
    }



    public void click_4(View view) {
        selectTab(2, view);

    }

    public void click_5(View view) {
        selectTab(3, view);

    }

    private void selectTab(int pos, View view) {

        try {
            // When the page changes, this fires onPageSelected, which calls selectTab again with
            // the same position. That nested setCurrentItem targets the current item, so it does
            // not fire another callback.
            viewPager.setCurrentItem(pos, true);
            // Only fragments that extend BaseFragment receive onTabSelected; pager errors are
            // swallowed so that the highlight below still updates.
            if (fragments.get(pos) instanceof BaseFragment) ((BaseFragment) fragments.get(pos)).onTabSelected();
        } catch (Exception e) {
        }

        try {
            currentFragment = fragments.get(pos);
        } catch (Exception e) {
        }

        // selectedTabIcon and selectedTabLabel hold the previously highlighted icon and label. They
        // are reset before the new ones are taken. Colours are opaque ARGB.
        if (selectedTabIcon != null) {
            selectedTabIcon.setActivated(false);
        }

        // The tab view must be a ViewGroup with the icon as child 0 and a TextView label as child
        // 1; otherwise the casts here throw.
        selectedTabIcon = ((ViewGroup) view).getChildAt(0);
        selectedTabIcon.setActivated(true);

        if (selectedTabLabel != null) {
            ((TextView) selectedTabLabel).setTextColor(0xff878787);
        }
        selectedTabLabel = ((ViewGroup) view).getChildAt(1);
        ((TextView) selectedTabLabel).setTextColor(0xffcecd00);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void registerEventBus() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void unregisterEventBus() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    protected void onDestroy()

    {

        super.onDestroy();
        // Unregisters only if still registered, which makes a repeated call harmless.
        unregisterEventBus();

    }



    Bitmap avatarBitmap;
    Uri imageUri;



    public  void showPersonalTab(){

        if(viewPager!=null) {
            // Moves to the fourth page. The page-change listener then highlights its tab.
            viewPager.setCurrentItem(3, true);
        }
    }



    @Override
    public boolean onKeyDown(int keyCode,KeyEvent event){
        // For the back key the flag is true, so the event is consumed and the default finish does
        // not happen; only the dialog's exit button finishes. Other keys return what super
        // returns.
        boolean flag = keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode,event);
        // A one-element array lets the anonymous listener write the value. The method returns
        // before any dialog click, so the negative button does not change the result.
        final boolean[] flag1 = {flag};

        if(keyCode == event.KEYCODE_BACK){

            new AlertDialog.Builder(MainActivity.this)
                    .setTitle("是否退出?")
                    .setPositiveButton("退出", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            MainActivity.this.finish();
                        }
                    })
                    .setNegativeButton("取消",  new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            flag1[0] =true;

                        }
                    }).show();
        }


        return flag1[0];
    }

    boolean adShown=false;


}

/*
 * Shows another user's profile: a header sized to 30% of the display height, two tabs, and a
 * follow button. The tabs are a posts fragment filtered by the intent's userId and a personal-info
 * fragment. Each onResume posts a profile request with the viewer's ticket and id. On success the
 * parsed FansInfo is stored in a field, the header views are filled through a queued Runnable, and
 * the info fragment receives the same object. The avatar and follow handlers do nothing until that
 * field is set, while the fans and following rows only need the intent's userId.
 */
package com.meltevia.taptip.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.meltevia.taptip.R;
import com.meltevia.taptip.domain.FansInfo;
import com.meltevia.taptip.fragments.DiscoverPostFragment;
import com.meltevia.taptip.fragments.PersonalInfoFragment;
import com.meltevia.taptip.service.AccountService2;
import com.meltevia.taptip.service.ApiClient;
import com.meltevia.taptip.util.ImageUtils;
import com.meltevia.taptip.util.LogUtils;
import com.meltevia.taptip.v2.actvities.GalleyActivity;
import com.meltevia.taptip.v2.api2.UserApi;
import com.meltevia.taptip.v2.domain.BaseResponseEntity;
import com.meltevia.taptip.image.ImageHelper;

import rx.Subscriber;

import java.util.ArrayList;
import java.util.List;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 粉丝资料
 */
public class FansInformationActivity extends AppCompatActivity implements View.OnClickListener {

    @ViewInject(R.id.meTabs1)
    TabLayout tabLayout;
    @ViewInject(R.id.mePager1)
    ViewPager viewPager;
    @ViewInject(R.id.backdrop)
    ImageView backdropImage;

    /**
     * Id of the profile being shown, read from the launching intent's "userId" extra; it filters
     * the posts tab, is sent as followId and is forwarded to both list screens.
     */
    String userId;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userId = getIntent().getStringExtra("userId");
        setContentView(R.layout.activity_fans_information);
        // Injection has to follow setContentView so the @ViewInject fields resolve against this
        // layout; tabLayout, viewPager and userIconView are used right after it.
        x.view().inject(this);
        // Order in this list matters: index 0 is the posts fragment and index 1 the
        // PersonalInfoFragment, which onSuccess casts at position 1.
        fragments = new ArrayList<>();
        final String titles[] = {"TA的帖子","TA的资料"};
        DiscoverPostFragment discoverFragment = new DiscoverPostFragment();
        discoverFragment.setSearchUserId(userId);
        fragments.add(discoverFragment);
        fragments.add(new PersonalInfoFragment());
        for(int i = 0;i< titles.length;i++){
            tabLayout.addTab(tabLayout.newTab().setText(titles[i]));
        }
        // The adapter hands out the prebuilt instances from fragments but takes its count from
        // titles, so both arrays must keep the same length (two).
        viewPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }

            @Override
            public int getCount() {
                return titles.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });
        // Linking the pager makes the tab strip follow the adapter's page titles and keeps tab
        // selection and swiping in step.
        tabLayout.setupWithViewPager(viewPager);

        ViewGroup meHeader = (ViewGroup) findViewById(R.id.meHeader);
        ViewGroup.LayoutParams params = meHeader.getLayoutParams();
        // Header height is 30% of the display height, e.g. a 1920 px tall display gives (int)(1920
        // * 0.3f) = 576 px.
        params.height = (int) (getWindowManager().getDefaultDisplay().getHeight() * 0.3f);
        meHeader.setLayoutParams(params);
        ImageUtils.loadImage(R.drawable.my_bg,this,backdropImage);
        userIconView.setOnClickListener(this);
    }

    List<Fragment> fragments;
    /**
     * Handle of the latest profile request; each onResume overwrites it, so onDestroy can cancel
     * only the newest one.
     */
    Callback.Cancelable requestCallback;
    /**
     * Stays null until the first successful response; onClick checks it before using avatar, id or
     * follow state.
     */
    FansInfo fansInfo = null;

    @ViewInject(R.id.userIcon)
    ImageView userIconView;

    @Override
    protected void onResume() {
        super.onResume();
        // Sent on every resume, so coming back from the fans or following list reloads counts and
        // follow state.
        RequestParams params = new RequestParams(ApiClient.BASE_URL + "user/info.co");
        params.addBodyParameter("followId",userId);
        params.addBodyParameter("ticket", AccountService2.getTicket(FansInformationActivity.this));
        params.addBodyParameter("userId",AccountService2.getUserId(FansInformationActivity.this));
        LogUtils.debug("粉丝资料请求:  "+userId);

        requestCallback = x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(final String jsonResult) {
                LogUtils.debug("粉丝资料获取成功: " + jsonResult);
                JSONObject jsonObject = JSON.parseObject(jsonResult);
                // A response without a "data" key is treated as a failure and its "msg" is shown
                // as a toast.
                if (jsonObject.containsKey("data")) {
                    fansInfo = JSON.parseObject(jsonObject.getString("data"), FansInfo.class);
                    // The view updates are queued as a Runnable on the decor view so they run on
                    // the UI thread.
                    getWindow().getDecorView().post(new Runnable() {
                        @Override
                        public void run() {
                            ((TextView)findViewById(R.id.homeProvince)).setText("家乡 "+ fansInfo.getHomeProvinceStr());
                            ((TextView)findViewById(R.id.school)).setText("学校 "+ fansInfo.getInCityStr()+" "+fansInfo.getSchoolStr());

                            ((TextView)findViewById(R.id.attentionNums)).setText(fansInfo.getFollows()+"");
                            ((TextView)findViewById(R.id.fansNums)).setText(fansInfo.getFans()+"");
                            ((TextView)findViewById(R.id.jifen)).setText(fansInfo.getIntegral()+"");

                            ((TextView)findViewById(R.id.userName)).setText(fansInfo.getNickName());

                            // Button text and background mirror the loaded follow state; the
                            // follow and unfollow handlers below set the same pairs.
                            if(fansInfo.isFollow()) {
                                ((Button) findViewById(R.id.meBtnEdit1)).setText("取消关注");
                                findViewById(R.id.meBtnEdit1).setBackgroundResource(R.drawable.btn_un_attention_bg);
                            } else {
                                ((Button) findViewById(R.id.meBtnEdit1)).setText("关注");
                                findViewById(R.id.meBtnEdit1).setBackgroundResource(R.drawable.btn_attention_bg);
                            }

                            // The boolean sex flag is passed as the string "true" or "false".
                            ImageHelper.loadGenderAvatar(""+fansInfo.isSex(),fansInfo.getAvatar(),getWindow().getContext(),(ImageView) findViewById(R.id.userIcon));


                        }
                    });
                    // Runs right away, not inside the queued Runnable; the size check guards the
                    // cast of index 1 set up in onCreate.
                    if (fragments.size() == 2) {
                        ((PersonalInfoFragment) fragments.get(1)).bindFansInfo(fansInfo);
                    }
                } else {
                    Toast.makeText(FansInformationActivity.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                }
            }

            // Errors and cancellation give no feedback; fansInfo and the views keep their previous
            // values.
            @Override
            public void onError(Throwable throwable, boolean b) {

            }

            @Override
            public void onCancelled(org.xutils.common.Callback.CancelledException e) {

            }

            @Override
            public void onFinished() {

            }
        });

        // Listeners are set again on every resume; each call replaces the previous listener on
        // that view.
        findViewById(R.id.layoutAttention).setOnClickListener(this);
        findViewById(R.id.layoutFans).setOnClickListener(this);
        findViewById(R.id.meBtnEdit1).setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the latest request is cancelled, and only if it is not already cancelled, so
        // callbacks do not touch a destroyed activity.
        if(requestCallback != null && !requestCallback.isCancelled()){
            requestCallback.cancel();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.userIcon:
                if (fansInfo == null) {
                    break;
                }
                Intent intent = new Intent(this, GalleyActivity.class);
                intent.putExtra("pictures",new String[]{fansInfo.getAvatar()});
                startActivity(intent);
                break;

            case R.id.meBtnEdit1:
                if (fansInfo == null) {
                    break;
                }
                // Comparing the profile id with the session user's id blocks following oneself and
                // shows a toast instead.
                if(fansInfo.getId() == Integer.valueOf(App.UserSession.getUserId())) {
                    Toast.makeText(this, "您不能关注自己", Toast.LENGTH_SHORT).show();
                } else if(fansInfo.isFollow()){
                    // Only after onNext does the local follow flag flip and the button swap; the
                    // server's state is reloaded on the next onResume.
                    UserApi.unfollowUser(fansInfo.getId() + "", new Subscriber() {
                        @Override
                        public void onNext(Object o) {
                            onUnfollowSuccess((BaseResponseEntity) o);
                        }
                        @Override
                        public void onCompleted() {}
                        @Override
                        public void onError(Throwable e) {
                            // Failures show the throwable's message and leave the flag and button
                            // unchanged.
                            Toast.makeText(FansInformationActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                        public void onUnfollowSuccess(BaseResponseEntity entity) {
                            fansInfo.setIsFollow(false);
                            ((Button) findViewById(R.id.meBtnEdit1)).setText("关注");
                            findViewById(R.id.meBtnEdit1).setBackgroundResource(R.drawable.btn_attention_bg);
                        }
                    });
                } else {
                    UserApi.followUser(fansInfo.getId()+"", new Subscriber() {
                        @Override
                        public void onNext(Object o) {
                            onFollowSuccess((BaseResponseEntity) o);
                        }
                        @Override
                        public void onCompleted() {}
                        @Override
                        public void onError(Throwable e) {
                            Toast.makeText(FansInformationActivity.this,e.getMessage(),Toast.LENGTH_SHORT).show();
                        }
                        public void onFollowSuccess(BaseResponseEntity baseResponseEntity){
                            fansInfo.setIsFollow(true);
                            ((Button) findViewById(R.id.meBtnEdit1)).setText("取消关注");
                            findViewById(R.id.meBtnEdit1).setBackgroundResource(R.drawable.btn_un_attention_bg);
                        }
                    });
                }
                break;

            case R.id.layoutFans:
                // Fans and following open the same list activity and differ only in the "title"
                // extra; both pass the profile's userId.
                intent = new Intent(this, com.meltevia.taptip.v2.actvities.AttentionListActivity.class);
                intent.putExtra("title","全部粉丝");
                intent.putExtra("userId",userId);
                startActivity(intent);
                break;

            case R.id.layoutAttention:
                intent = new Intent(this, com.meltevia.taptip.v2.actvities.AttentionListActivity.class);
                intent.putExtra("title","全部关注");
                intent.putExtra("userId",userId);
                startActivity(intent);
                break;
        }
    }

    /**
     * Takes a View so it can be bound as a click handler; it just closes the screen.
     */
    public void exit(View view) {
        finish();
    }

}

/*
 * Runs the country step of profile setup and then completes the account. The list comes from
 * CountryRepository.getCountries(false). A tap stores the country in shared preferences, installs
 * a CitySelectListener on IntentionCityActivity and opens that screen with the country id. A city
 * chosen there comes back through the listener or through onActivityResult. Either path shows
 * "country ------ city", writes the city into the selected row and turns the bottom button into a
 * start button. The button either calls UserApi.weixinLogin, when the launching intent's "from"
 * extra is "wx", or sends AccountService2.completeProfile on a worker thread. LoginEvent results
 * arrive in onEventBackgroundThread. selectedPosition and selectedCityName are the state these
 * paths share.
 */
package com.meltevia.taptip.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.bumptech.glide.Glide;
import com.meltevia.taptip.R;
import com.meltevia.taptip.config.CountryRepository;
import com.meltevia.taptip.domain.City;
import com.meltevia.taptip.domain.Country;
import com.meltevia.taptip.domain.User;
import com.meltevia.taptip.events.LoginEvent;
import com.meltevia.taptip.service.AccountService2;
import com.meltevia.taptip.util.DbHelper;
import com.meltevia.taptip.util.LogUtils;
import com.meltevia.taptip.util.PrefsUtils;
import com.meltevia.taptip.v2.api2.UserApi;
import com.meltevia.taptip.v2.domain.WeixinLoginEntity;

import callback.RequestCallback;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.xutils.common.Callback.Cancelable;
import org.xutils.ex.DbException;
import org.xutils.x;

public class IntentionCountryActivity extends BaseActivity {
    /**
     * Recreated on every onResume; the city callbacks call notifyDataSetChanged on it to redraw
     * the selected row.
     */
    BaseAdapter adapter;
    ListView countryList;
    /**
     * Row i of the list is countries.get(i); the click handler and both city paths index into this
     * list by position.
     */
    List<Country> countries = null;

    /**
     * Position of the last tapped country, -1 until a tap. The city paths use it to find the
     * country name, so they assume a tap happened first.
     */
    private int selectedPosition = -1;
    /**
     * Shown only in the row at selectedPosition and sent as the city name in the WeChat login.
     */
    private String selectedCityName;
    /**
     * Set only by onActivityResult from the int "cityId" extra, e.g. 12 becomes "12".
     */
    private String selectedCityId;

    /**
     * Profile values from the launching intent, used only by the completeProfile call;
     * getStringExtra yields null for a missing extra.
     */
    String sex = "";
    String nickname = "";
    String avatar = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The views looked up in onResume and in the city callbacks all come from this layout.
        setContentView(R.layout.activity_intention_city);

        sex = getIntent().getStringExtra("sex");
        nickname = getIntent().getStringExtra("nickname");
        avatar = getIntent().getStringExtra("avatar");

        registerEventBus();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The profile extras and the selected position survive re-creation; the city name and city
        // id are not saved here.
        outState.putString("sex", sex);
        outState.putString("nickname", nickname);
        outState.putString("avatar", avatar);
        outState.putInt("selectedPosition", selectedPosition);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        sex = savedInstanceState.getString("sex");
        nickname = savedInstanceState.getString("nickname");
        avatar = savedInstanceState.getString("avatar");
        // -1 is the fallback when the key is absent, which keeps the "nothing selected" meaning.
        selectedPosition = savedInstanceState.getInt("selectedPosition", -1);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // 顶部Logo图片
        ImageView logoView = (ImageView) findViewById(R.id.intentionWebView);
        // The logo is loaded as a plain bitmap by Glide.
        Glide.with(this).load(R.drawable.intention).asBitmap().into(logoView);

        // 列表
        countryList = (ListView) findViewById(R.id.countryList);
        // The click listener is set again on every resume; each tap replaces the previous one.
        countryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int i, long l1) {

                // Recorded before the city screen opens, because both city paths read
                // countries.get(selectedPosition) when the city comes back.
                selectedPosition = i;

                SharedPreferences pref = PrefsUtils.getPreferences(IntentionCountryActivity.this);
                SharedPreferences.Editor edit = pref.edit();
                // The id is stored as a string here and sent as an int extra below; the login code
                // later reads these preference values back.
                edit.putString("countryId", "" + countries.get(i).getId());
                edit.putString("countryName", countries.get(i).getCountryName());
                // commit writes synchronously, so the values are on disk before the next screen
                // starts.
                edit.commit();

                Intent intent = new Intent();
                intent.putExtra("countryId", countries.get(i).getId());

                // The static listener is replaced on every tap, so only the latest country screen
                // receives the city; it holds a reference to this activity.
                IntentionCityActivity.listener = new IntentionCityActivity.CitySelectListener() {
                    @Override
                    public void onCitySelected(City city) {
                        // The city id is captured as a string, e.g. id 7 becomes "7", and handed
                        // to the WeChat login below.
                        final String cityId = "" + city.getId();
                        String cityName = city.getCityName();

                        from(cityName, cityId);
                    }

                    private void from(String cityName, final String cityId) {
                        selectedCityName = cityName;

                        String countryName = countries.get(selectedPosition).getCountryName();
                        findViewById(R.id.nowLocation).setVisibility(View.VISIBLE);
                        ((TextView) findViewById(R.id.intentionCountryLocation)).setText(countryName + "  ------  " + selectedCityName);

                        // The adapter redraws so getView puts the city name into the row at
                        // selectedPosition.
                        adapter.notifyDataSetChanged();
                        countryList.smoothScrollToPosition(selectedPosition);

                        // 恢复底部按钮
                        Button start = (Button) findViewById(R.id.intentionBottomBtn);
                        start.setBackgroundColor(getResources().getColor(R.color.colorYellow));
                        start.setTextColor(Color.BLACK);
                        start.setText(getResources().getString(R.string.start));

                        // The start button gets a click handler only after a city has been chosen.
                        start.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // 微信登录
                                if ("wx".equals(getIntent().getStringExtra("from"))) {
                                    // The "info" extra is expected to hold a Parcelable User; the
                                    // country values come from preferences, not from the countries
                                    // list.
                                    User user = getIntent().getExtras().getParcelable("info");

                                    // 注册接口
                                    SharedPreferences preferences = PrefsUtils.getPreferences(IntentionCountryActivity.this);
                                    String countryName = preferences.getString("countryName", "");
                                    String countryId = preferences.getString("countryId", "");

                                    // Sex is sent as "1" or "0" from isSex(); the user id is
                                    // passed in two argument positions.
                                    UserApi.weixinLogin("" + user.getId(), selectedCityName, cityId, countryName, countryId,
                                            user.getNickName(), user.isSex() ? "1" : "0", user.getTicket(), "" + user.getId(),
                                            "2", user.getAvatar(), user.getWechatUnionid(), new RequestCallback() {
                                                @Override
                                                public void onSuccess(Object o) {
                                                    onLoginSuccess((WeixinLoginEntity) o);
                                                }

                                                @Override
                                                public void onFinished() {
                                                }

                                                @Override
                                                public void onError(Throwable throwable) {
                                                    // On failure the message is shown as a toast and
                                                    // logged, and the screen stays open for another try.
                                                    showToast(throwable.getMessage());
                                                    LogUtils.debug(throwable.getMessage());
                                                }

                                                public void onLoginSuccess(WeixinLoginEntity response) {
                                                    LogUtils.debug(response.toString());

                                                    User user = response.getData();

                                                    // 将用户信息保存到数据库
                                                    try {
                                                        // saveOrUpdate and the preference writes share one
                                                        // try block, so a DbException also skips saving
                                                        // userId and ticket.
                                                        x.getDb(DbHelper.daoConfig).saveOrUpdate(user);

                                                        // 保存userId ticket
                                                        SharedPreferences preferences = PrefsUtils.getPreferences(x.app().getApplicationContext().getApplicationContext());
                                                        SharedPreferences.Editor editor = preferences.edit();
                                                        editor.putString("userId", "" + user.getId());
                                                        editor.putString("ticket", user.getTicket());
                                                        editor.commit();

                                                    } catch (DbException e) {
                                                        e.printStackTrace();
                                                    }

                                                    LogUtils.debug("weixin登陆: " + user.toString());

                                                    // 跳转到主界面
                                                    Intent intent = new Intent(IntentionCountryActivity.this, MainActivity.class);
                                                    // NEW_TASK together with CLEAR_TASK clears the old
                                                    // task, so pressing back from MainActivity does not
                                                    // return to this screen.
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                    startActivity(intent);
                                                }
                                            });

                                }
                                // 手机号登录
                                else {
                                    // 完善注册
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            LogUtils.debug("完善资料!");

                                            // 收集数据并发送
                                            // 城市,城市编号,国家,国家编号,昵称,性别,票据,连接id
                                            SharedPreferences preferences = PrefsUtils.getPreferences(IntentionCountryActivity.this);

                                            String cityName = preferences.getString("cityName", "");
                                            String cityId = preferences.getString("cityId", "");

                                            String countryName = preferences.getString("countryName", "");
                                            String countryId = preferences.getString("countryId", "");

                                            String ticket = preferences.getString("ticket", "");
                                            String userId = preferences.getString("userId", "");

                                            Cancelable cancelable = new AccountService2().completeProfile(cityName, cityId, countryName, countryId,
                                                    nickname, sex, ticket, userId, avatar);

                                            // The returned handle is added to pendingRequests from
                                            // this worker thread.
                                            pendingRequests.add(cancelable);
                                        }
                                    }).start();
                                }
                            }
                        });
                    }
                };

                intent.setClass(IntentionCountryActivity.this, IntentionCityActivity.class);
                startActivityForResult(intent, 0);

            }
        });
        // Loaded after the click listener is set but before the adapter is built, so getCount sees
        // the current list.
        countries = CountryRepository.getCountries(false);

        adapter = createAdapter();
        countryList.setAdapter(adapter);
        ImageView layer2 = (ImageView) findViewById(R.id.layer2);

        Animation animation = AnimationUtils.loadAnimation(this, R.anim.rotate);
        LinearInterpolator interpolator = new LinearInterpolator();
        // A linear interpolator keeps the rotation speed constant.
        animation.setInterpolator(interpolator);
        layer2.startAnimation(animation);
    }

    @NonNull
    private BaseAdapter createAdapter() {
        return new BaseAdapter() {
            @Override
            public int getCount() {
                // A null list shows an empty list.
                return countries == null ? 0 : countries.size();
            }

            @Override
            public Object getItem(int i) {
                // getItem and getItemId are placeholders; click handlers go to countries by
                // position.
                return null;
            }

            @Override
            public long getItemId(int i) {
                return 0;
            }

            @Override
            public View getView(final int position, View contentView, final ViewGroup viewGroup) {

                // Rows are recycled, so each field below is set every time.
                if (contentView == null)
                    contentView = View.inflate(viewGroup.getContext(), R.layout.layout_country_item, null);

                // 城市
                if (selectedPosition == position) {
                    ((TextView) contentView.findViewById(R.id.item_city)).setText(selectedCityName);
                } else {
                    ((TextView) contentView.findViewById(R.id.item_city)).setText("");
                }

                // 国家和id
                Country country = countries.get(position);
                TextView tvCountryName = (TextView) contentView.findViewById(R.id.item_country);
                tvCountryName.setText(country.getCountryName());
                // The tag holds the country id as a string, e.g. "5".
                tvCountryName.setTag("" + country.getId());

                return contentView;

            }
        };
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 0 matches startActivityForResult in the item click handler. The result code
        // is not checked, because the city screen returns its data with RESULT_CANCELED.
        if (requestCode == 0 && data != null && data.hasExtra("cityId")) {
            selectedCityId = "" + data.getIntExtra("cityId", -1);
            // IntentionCityActivity puts the chosen city's display name under the "countryName"
            // key.
            selectedCityName = data.getStringExtra("countryName");

            // A screen re-created while the city screen was open gets this before onResume has
            // loaded the list.
            if (countries == null) countries = CountryRepository.getCountries(false);
            // Relies on selectedPosition still holding the tapped row; after re-creation it comes
            // from onRestoreInstanceState.
            String countryName = countries.get(selectedPosition).getCountryName();
            findViewById(R.id.nowLocation).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.intentionCountryLocation)).setText(countryName + "  ------  " + selectedCityName);


            // The adapter is null when onResume has not yet run on a recreated screen; the text
            // above is updated either way.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
                countryList.smoothScrollToPosition(selectedPosition);
            }

            // 恢复底部按钮
            Button start = (Button) findViewById(R.id.intentionBottomBtn);
            start.setBackgroundColor(getResources().getColor(R.color.colorYellow));
            start.setTextColor(Color.BLACK);
            start.setText(getResources().getString(R.string.start));

            start.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // 微信登录
                    if ("wx".equals(getIntent().getStringExtra("from"))) {
                        User user = getIntent().getExtras().getParcelable("info");

                        // 注册接口
                        SharedPreferences preferences = PrefsUtils.getPreferences(IntentionCountryActivity.this);
                        String countryName = preferences.getString("countryName", "");
                        String countryId = preferences.getString("countryId", "");
                        // Same login request as the listener path, except the city id comes from
                        // the result intent's int extra rather than the City object.
                        UserApi.weixinLogin("" + user.getId(), selectedCityName, selectedCityId, countryName, countryId,
                                user.getNickName(), user.isSex() ? "1" : "0", user.getTicket(), "" + user.getId(),
                                "2", user.getAvatar(), user.getWechatUnionid(), new RequestCallback() {
                                    @Override
                                    public void onSuccess(Object o) {
                                        onLoginSuccess((WeixinLoginEntity) o);
                                    }

                                    @Override
                                    public void onFinished() {
                                    }

                                    @Override
                                    public void onError(Throwable throwable) {
                                        // Unlike the listener path, a failure here is only logged;
                                        // no toast is shown.
                                        LogUtils.debug(throwable.getMessage());
                                    }

                                    public void onLoginSuccess(WeixinLoginEntity response) {
                                        LogUtils.debug(response.toString());

                                        User user = response.getData();

                                        // 将用户信息保存到数据库
                                        try {
                                            // A DbException here also skips the preference writes,
                                            // because they share this try block.
                                            x.getDb(DbHelper.daoConfig).saveOrUpdate(user);

                                            // 保存userId ticket
                                            SharedPreferences preferences = PrefsUtils.getPreferences(x.app().getApplicationContext().getApplicationContext());
                                            SharedPreferences.Editor editor = preferences.edit();
                                            editor.putString("userId", "" + user.getId());
                                            editor.putString("ticket", user.getTicket());
                                            editor.commit();

                                        } catch (DbException e) {
                                            e.printStackTrace();
                                        }

                                        LogUtils.debug("weixin登陆: " + user.toString());

                                        // 跳转到主界面
                                        Intent intent = new Intent(IntentionCountryActivity.this, MainActivity.class);
                                        // Clears the task so back from MainActivity leaves the app
                                        // instead of returning here.
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(intent);
                                    }
                                });

                    }
                    // 手机号登录
                    else {
                        // 完善注册
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                LogUtils.debug("完善资料!");

                                // 收集数据并发送
                                // 城市,城市编号,国家,国家编号,昵称,性别,票据,连接id
                                SharedPreferences preferences = PrefsUtils.getPreferences(IntentionCountryActivity.this);

                                // Reads the same preference keys as the listener path, including
                                // the city IntentionCityActivity stored on tap.
                                String cityName = preferences.getString("cityName", "");
                                String cityId = preferences.getString("cityId", "");

                                String countryName = preferences.getString("countryName", "");
                                String countryId = preferences.getString("countryId", "");

                                String ticket = preferences.getString("ticket", "");

                                String userId = preferences.getString("userId", "");

                                Cancelable cancelable = new AccountService2().completeProfile(cityName, cityId, countryName, countryId,
                                        nickname, sex, ticket, userId, avatar);

                                pendingRequests.add(cancelable);
                            }
                        }).start();
                    }
                }
            });
        } else {
            // Returning without a city, such as backing out of the city screen, clears the city
            // text from the selected row.
            selectedCityName = "";

            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onEventBackgroundThread(Object event) {
        // Only LoginEvent is handled; other events are only logged.
        LogUtils.debug("完善用户资料事件! " + event.getClass().toString());
        if (event instanceof LoginEvent) {

            final LoginEvent loginEvent = (LoginEvent) event;

            switch (loginEvent.status) {
                case LoginEvent.STATUS_PROFILE_COMPLETED: {
                    // UI work is posted to the decor view so it runs on the main thread.
                    getWindow().getDecorView().post(new Runnable() {
                        @Override
                        public void run() {
                            // The user is saved before MainActivity starts, so the stored userId
                            // and ticket exist when the next screen opens.
                            saveUserInfo(loginEvent);

                            // 跳转到主界面
                            Intent intent = new Intent(IntentionCountryActivity.this, MainActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        }
                    });
                    break;
                }
                case LoginEvent.STATUS_PROFILE_FAILED: {
                    getWindow().getDecorView().post(new Runnable() {
                        @Override
                        public void run() {
                            // The failure message from the event is shown and the screen stays
                            // open, so the user can press start again.
                            Toast.makeText(IntentionCountryActivity.this, loginEvent.msg, Toast.LENGTH_SHORT).show();
                        }
                    });
                    break;
                }
                default:
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // With no "isCanceled" extra the default is true and back works as usual; when false is
        // passed, back is ignored.
        if (getIntent().getBooleanExtra("isCanceled", true)) {
            super.onBackPressed();
        }
    }

    /**
     * 注册事件总线
     */
    @Override
    protected void registerEventBus() {
        // The isRegistered check lets this run more than once without registering twice, which
        // EventBus rejects.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    protected void unregisterEventBus() {
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterEventBus();
    }

    private void saveUserInfo(LoginEvent event) {

        // The event result is expected to be a fastjson JSONObject; it is turned back into text
        // and parsed by Gson into User.
        JSONObject userJson = (JSONObject) event.result;
        User user = new Gson().fromJson(userJson.toString(), User.class);

        try {
            // A failed database save is only printed; the preference writes below still happen
            // because they are outside the try block.
            DbHelper.saveUser(user);
        } catch (DbException e) {
            e.printStackTrace();
        }

        // 保存用户信息: userId, ticket
        String userId = userJson.getString("id");
        String userTicket = userJson.getString("ticket");

        SharedPreferences preferences = PrefsUtils.getPreferences(getApplicationContext());
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("userId", userId);
        editor.putString("ticket", userTicket);
        // commit writes synchronously, before the caller starts MainActivity.
        editor.commit();
    }
}

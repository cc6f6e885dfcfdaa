/*
 * Lets the user edit their profile. onResume loads the current user from the local xUtils database
 * by the id from PostService and fills the right-hand text of each MyProfileItem row. Taps on the
 * rows open an input dialog, a list picker or a date picker, and each choice is sent through an
 * AccountService2 update call. AppEvent objects posted on EventBus reach onEventBackgroundThread,
 * and a success result goes to handleResponse. handleResponse parses the returned user, posts the
 * row updates to the UI thread and saves the user to the database. The activity registers with
 * EventBus in onCreate and unregisters in onDestroy. A shared dialogOpen flag stops the three list
 * pickers that check it from opening twice.
 */
package com.meltevia.taptip.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.meltevia.taptip.R;
import com.meltevia.taptip.domain.User;
import com.meltevia.taptip.events.AppEvent;
import com.meltevia.taptip.service.AccountService2;
import com.meltevia.taptip.service.ConfigLoader;
import com.meltevia.taptip.service.PostService;
import com.meltevia.taptip.util.DbHelper;
import com.meltevia.taptip.util.LogUtils;
import com.meltevia.taptip.views.MyProfileItem;

import java.util.Calendar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.xutils.x;

public class MyProfileActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Filled in onResume. showSchoolPicker reads its country and city ids, so the user must have
     * loaded before that picker is used.
     */
    User currentUser = null;
    /**
     * Set to true by the affective-state, home-province and enter-year pickers before they show.
     * Every picker's dismiss listener clears it, including the school picker's.
     */
    private boolean dialogOpen = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_profile);
        // EventBus refuses a second registration of the same subscriber, hence the isRegistered
        // check.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Listeners are set again each time the activity starts. btnInCountry and btnInCity get
        // values but no listener, so those two rows only display.
        findViewById(R.id.btnNickName).setOnClickListener(this);
        findViewById(R.id.btnInSchool).setOnClickListener(this);
        findViewById(R.id.btnInYear).setOnClickListener(this);
        findViewById(R.id.btnHomeLand).setOnClickListener(this);
        findViewById(R.id.btnLove).setOnClickListener(this);
        findViewById(R.id.btnBirthday).setOnClickListener(this);
        findViewById(R.id.btnHobby).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // One try covers the lookup and all row updates. If the user is missing or a getter
        // returns null, the exception stops the sequence and the later rows keep their previous
        // text.
        try {
            currentUser = x.getDb(DbHelper.daoConfig)
                    .findById(User.class, PostService.getUserId(getApplicationContext()));

            setItemValue(R.id.btnNickName, currentUser.getNickName());
            setItemValue(R.id.btnInCountry, currentUser.getInCountry());
            setItemValue(R.id.btnInCity, currentUser.getInCity());
            setItemValue(R.id.btnInSchool, currentUser.getSchool());
            setItemValue(R.id.btnInYear, currentUser.getEnterSchoolTime());
            setItemValue(R.id.btnHomeLand, currentUser.getHomeProvince());
            // Hobby labels are shown with '#' separators replaced by spaces, so "#a#b" becomes " a
            // b".
            setItemValue(R.id.btnHobby, currentUser.getHobbyLabels().replaceAll("#", " "));
            // Only the text before the first space is shown, so "2000-3-7 00:00:00" (the format
            // showBirthdayPicker sends) shows as "2000-3-7".
            setItemValue(R.id.btnBirthday, currentUser.getBirthday().split(" ")[0]);
            setItemValue(R.id.btnLove, currentUser.getAffectiveState());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnNickName:
                showNickNameDialog();
                break;
            case R.id.btnInSchool:
                showSchoolPicker();
                break;
            case R.id.btnInYear:
                showEnterYearPicker();
                break;
            case R.id.btnHomeLand:
                showHomeProvincePicker();
                break;
            case R.id.btnHobby:
                Intent intent = new Intent(this, HobbyActivity.class);
                startActivity(intent);
                break;
            case R.id.btnBirthday:
                showBirthdayPicker();
                break;
            case R.id.btnLove:
                showAffectiveStatePicker();
                break;
            default:
                break;
        }
    }

    /**
     * Walks the config's "countrys", then "citys", then "schools", matching the user's country id
     * and then the city id. The first matching country ends the search even when none of its
     * cities match. The chosen school's id and name are then sent for update.
     */
    private void showSchoolPicker() {
        JSONObject jsonObject = null;
        try {
            jsonObject = ConfigLoader.readConfig();
        } catch (Exception e) {
            e.printStackTrace();
        }
        LogUtils.debug(jsonObject.toJSONString());

        JSONArray countryArray = jsonObject.getJSONArray("countrys");
        for (int i = 0; i < countryArray.size(); i++) {
            JSONObject country = countryArray.getJSONObject(i);
            if (country.getIntValue("id") == currentUser.getInCountryId()) {
                JSONArray cityArray = countryArray.getJSONObject(i).getJSONArray("citys");
                for (int j = 0; j < cityArray.size(); j++) {
                    JSONObject city = cityArray.getJSONObject(j);
                    if (city.getIntValue("id") == currentUser.getInCityId()) {
                        final JSONArray schools = cityArray.getJSONObject(j).getJSONArray("schools");
                        String[] schoolNames = new String[schools.size()];
                        for (int s = 0; s < schools.size(); s++) {
                            JSONObject school = schools.getJSONObject(s);
                            schoolNames[s] = school.getString("schoolName");
                        }

                        // An empty school list shows a toast instead of an empty dialog.
                        if (schoolNames.length < 1) {
                            showToast("暂无可以更换的学校");
                            return;
                        }

                        new AlertDialog.Builder(this)
                                .setTitle("选择就读学校")
                                .setItems(schoolNames, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // which indexes straight into schools because schoolNames
                                        // was filled in the same order.
                                        new AccountService2().updateSchool(getApplicationContext(), schools.getJSONObject(which).getString("id"), schools.getJSONObject(which).getString("schoolName"));
                                    }
                                })
                                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        dialogOpen = false;
                                    }
                                })
                                .show();
                        return;
                    }
                }
                return;
            }
        }
    }


    private void showBirthdayPicker() {
        Calendar calendar = Calendar.getInstance();
        // The picker opens at today's date, not at the stored birthday.
        DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                // monthOfYear is zero-based, hence +1; 7 March 2000 is sent as "2000-3-7
                // 00:00:00", with no zero padding.
                new AccountService2().updateUserInfo(getApplicationContext(), "birthday", year + "-" + (monthOfYear + 1) + "-" + dayOfMonth + " 00:00:00");
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show(getSupportFragmentManager(), "birthday");
    }


    private void showAffectiveStatePicker() {
        synchronized (this) {
            // The flag keeps repeated taps from stacking a second picker while one is showing; the
            // dismiss listener clears it.
            if (!dialogOpen) {
                dialogOpen = true;
                final String affectiveStates[] = {"单身", "恋爱", "已婚", "保密"};

                new AlertDialog.Builder(this)
                        .setTitle("选择感情状态")
                        .setItems(affectiveStates, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                ((MyProfileItem) findViewById(R.id.btnLove)).setRightText(affectiveStates[which]);

                                new AccountService2().updateUserInfo(getApplicationContext(), "affectiveState", affectiveStates[which]);
                            }
                        })
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                dialogOpen = false;
                            }
                        })
                        .show();
            }
        }
    }


    private void showHomeProvincePicker() {
        synchronized (this) {
            if (!dialogOpen) {
                dialogOpen = true;
                final String[] provinces = getResources().getStringArray(R.array.provinces);

                new AlertDialog.Builder(this)
                        .setTitle("选择家乡")
                        .setItems(provinces, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                new AccountService2().updateUserInfo(getApplicationContext(), "homeProvince", provinces[which]);
                            }
                        })
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                dialogOpen = false;
                            }
                        })
                        .show();
            }
        }
    }


    private void showEnterYearPicker() {
        synchronized (this) {

            if (!dialogOpen) {
                dialogOpen = true;

                Calendar calendar = Calendar.getInstance();
                int year = calendar.get(Calendar.YEAR);
                // Lists ten years counting back from the current year Y: Y, Y-1 and so on down to
                // Y-9.
                final String years[] = new String[10];
                for (int i = 0; i < years.length; i++) {
                    years[i] = year - i + "";
                }

                new AlertDialog.Builder(this)
                        .setTitle("选择入学年份")
                        .setItems(years, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                new AccountService2().updateUserInfo(getApplicationContext(), "enterSchoolTime", years[which]);

                            }
                        })
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                dialogOpen = false;
                            }
                        })
                        .show();
            }
        }
    }

    private void showNickNameDialog() {
        LayoutInflater factory = LayoutInflater.from(this);
        final View view = factory.inflate(R.layout.alert_dialog_text_entry, null);
        final EditText editText = (EditText) view.findViewById(R.id.user_score_edit);
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle("编辑昵称")
                .setView(view)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String nickName = editText.getText().toString();
                        // Empty input sends nothing and leaves the row unchanged.
                        if (!TextUtils.isEmpty(nickName)) {
                            ((MyProfileItem) findViewById(R.id.btnNickName)).setRightText(nickName);
                            new AccountService2().updateUserInfo(getApplicationContext(), "nickName", nickName);
                        }
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                })
                .create();
        alertDialog.show();
    }

    /**
     * Accepts any object but acts only on AppEvent, sending each status to the matching handler
     * from BaseActivity; other statuses are ignored. With BACKGROUND mode, EventBus calls this off
     * the main thread when the event is posted from the main thread.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEventBackgroundThread(Object event) {
        if (event instanceof AppEvent) {
            AppEvent appEvent = (AppEvent) event;
            switch (appEvent.status) {
                case AppEvent.STATUS_NETWORK_SUCCESS:
                    handleResponse(appEvent.result);
                    break;
                case AppEvent.STATUS_MESSAGE:
                    onRequestFailed(appEvent.message);
                    break;
                case AppEvent.STATUS_TOAST:
                    onRequestError(appEvent.message);
                    break;
                case AppEvent.STATUS_LOGIN_REQUIRED:
                    onUnauthorized(null);
                    break;
            }
        }
    }


    /**
     * Reached from the background event handler, so the parse and the database write happen off
     * the UI thread. The reply's "data" object is parsed as a User. The toast line sits after the
     * try block, so it runs whether or not parsing succeeded.
     */
    @Override
    protected void handleResponse(Object result) {
        try {
            JSONObject jsonObject = JSON.parseObject(result.toString());
            final User user = JSON.parseObject(jsonObject.getJSONObject("data").toJSONString(), User.class);

            // Posting to the decor view moves the row updates onto the UI thread, because views
            // cannot be touched from this background thread.
            getWindow().getDecorView().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        setItemValue(R.id.btnNickName, user.getNickName());
                        setItemValue(R.id.btnInCountry, user.getInCountry());
                        setItemValue(R.id.btnInCity, user.getInCity());
                        setItemValue(R.id.btnInSchool, user.getSchool());
                        setItemValue(R.id.btnInYear, user.getEnterSchoolTime());
                        setItemValue(R.id.btnHomeLand, user.getHomeProvince());
                        setItemValue(R.id.btnHobby, user.getHobbyLabels().replaceAll("#", " "));
                        setItemValue(R.id.btnBirthday, user.getBirthday().split(" ")[0]);
                        setItemValue(R.id.btnLove, user.getAffectiveState());
                    } catch (Exception e) {

                    }
                }
            });
            // Saving the server's copy means the next onResume reads the updated values from the
            // database.
            x.getDb(DbHelper.daoConfig).saveOrUpdate(user);
        } catch (Exception e) {
            e.printStackTrace();
        }

        LogUtils.debug(result.toString());
        showToast("更新成功");
    }

    /**
     * The view with this id must be a MyProfileItem, or the cast throws ClassCastException.
     */
    private void setItemValue(int btn, String value) {
        ((MyProfileItem) findViewById(btn)).setRightText(value);
    }
}

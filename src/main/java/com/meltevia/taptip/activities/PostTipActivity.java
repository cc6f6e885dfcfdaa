/*
 * Hosts the screen for writing a titled text post, optionally anonymous. On creation it sizes the
 * content box and the two scroll containers from the screen height, and a keyboard listener lifts
 * the scroller while the soft keyboard is shown. Submitting passes through ProfileGuard's hometown
 * requirement check, then a confirmation dialog and non-empty checks, before PostService publishes
 * and the activity closes. A separate chain, checkProfile, promptHomeProvince and promptSchool,
 * reads the locally stored user, asks for a missing home province or school, saves the updated
 * user the server returns, and re-runs the check.
 */
package com.meltevia.taptip.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.meltevia.taptip.R;
import com.meltevia.taptip.config.ProfileGuard;
import com.meltevia.taptip.domain.User;
import com.meltevia.taptip.service.ApiClient;
import com.meltevia.taptip.service.ConfigLoader;
import com.meltevia.taptip.service.PostService;
import com.meltevia.taptip.service.UserInfoService;
import com.meltevia.taptip.util.DbHelper;
import com.meltevia.taptip.util.KeyboardObserver;
import com.meltevia.taptip.util.LogUtils;

import org.xutils.ex.DbException;
import org.xutils.x;

public class PostTipActivity extends BaseActivity implements View.OnClickListener {
    private View pendingView;
    /**
     * Last known keyboard state, so the scroller margin changes only when the state actually flips
     * and not on every repeated callback.
     */
    boolean keyboardVisible = false;
    /**
     * Toggled by btnNiMing and sent to the server as 1 when true and 0 when false.
     */
    boolean anonymous = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_post_tip);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);


        // The content box gets 39% of the screen height but may grow only to 30%; on a 1920 px
        // tall screen that is a height of 748 and a max height of 576.
        ViewGroup.LayoutParams contentParams = findViewById(R.id.tipContent).getLayoutParams();
        contentParams.height = (int) (dm.heightPixels * 0.39f);
        ((EditText)findViewById(R.id.tipContent)).setMaxHeight((int) (dm.heightPixels * 0.3f));
        findViewById(R.id.tipContent).setLayoutParams(contentParams);

        // Both scroll containers are pinned to the full screen height, and setLayoutParams is what
        // makes the changed height take effect.
        ViewGroup.LayoutParams scrollerParams = findViewById(R.id.scroller).getLayoutParams();
        scrollerParams.height = dm.heightPixels;
        findViewById(R.id.scroller).setLayoutParams(scrollerParams);


        ViewGroup.LayoutParams scrollerSubParams = findViewById(R.id.scrollerSub).getLayoutParams();
        scrollerSubParams.height = dm.heightPixels;
        findViewById(R.id.scrollerSub).setLayoutParams(scrollerSubParams);

        // Lift the scroller while the soft keyboard is shown, restore it when hidden
        KeyboardObserver.observeKeyboard(this, new KeyboardObserver.KeyboardListener() {
            @Override
            public void onKeyboardChanged(int keyboardHeight, boolean visible) {
                Display d= getWindowManager().getDefaultDisplay();

                LogUtils.debug(visible +  "   " + keyboardHeight + "   " + d.getHeight());
                // The lift is 10% of the display height, e.g. 192 px on a 1920 px display, and is
                // applied as the scroller's bottom margin.
                int lift = (int) (d.getHeight() * 0.1f);
                if(visible) {
                    LogUtils.debug("visible");
                    if(!keyboardVisible) {
                        keyboardVisible = true;
                        View v = findViewById(R.id.scroller);
                        // The cast requires the scroller's parent layout to supply margin-capable
                        // layout params.
                        ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                        mp.bottomMargin = lift;
                        v.setLayoutParams(mp);
                    }
                } else {
                    if(keyboardVisible) {
                        keyboardVisible = false;
                        View v = findViewById(R.id.scroller);
                        ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                        // On hide the scroller is reset to the full display size and its margin is
                        // dropped back to 0.
                        mp.width = d.getWidth();
                        mp.height = d.getHeight();
                        mp.bottomMargin = 0;
                        v.setLayoutParams(mp);
                    }
                }

            }
        });

        findViewById(R.id.btnSubmit).setOnClickListener(this);
        // The hometown requirement dialogs run as soon as the screen opens; only a failure is
        // reported, via its message.
        ProfileGuard.showRequirementDialogs(this, ProfileGuard.ACTION_HOMETOWN, new ProfileGuard.ResultListener() {
            @Override
            public void onSuccess(String msg) {

            }

            @Override
            public void onFailure(String msg) {
                showToast(msg);
            }
        });
    }

    @Override
    protected void handleResponse(Object loader) {
        super.handleResponse(loader);

        showToast("发帖成功!");
        finish();

    }

    @Override
    protected void onStart() {
        // Both buttons are rewired each time the activity starts; setOnClickListener replaces the
        // previous listener, so repeats do not stack.
        super.onStart();

        findViewById(R.id.btnSubmit).setOnClickListener(this);
        findViewById(R.id.btnNiMing).setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSubmit:
                // The requirement check runs again on every submit, and the confirmation dialog
                // appears only after it reports success.
                ProfileGuard.showRequirementDialogs(this, ProfileGuard.ACTION_HOMETOWN, new ProfileGuard.ResultListener() {
                    @Override
                    public void onSuccess(String msg) {
                        new AlertDialog.Builder(PostTipActivity.this)
                                .setTitle("确认发布?")
                                .setPositiveButton("发布", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Title and content are read when the publish button in
                                        // the dialog is pressed, so edits made while the dialog
                                        // was open are included.
                                        String name = ((EditText)findViewById(R.id.tipName)).getText().toString();
                                        String content = ((EditText)findViewById(R.id.tipContent)).getText().toString();

                                        // TextUtils.isEmpty rejects only null or zero-length text;
                                        // a title of spaces passes.
                                        if(TextUtils.isEmpty(name)) {
                                            showToast("标题不能为空");
                                            return;
                                        }

                                        if(TextUtils.isEmpty(content)) {
                                            showToast("内容不能为空");
                                            return;
                                        }

                                        // The argument order is content first, then title, then
                                        // the 0/1 anonymity flag.
                                        new PostService()
                                                .publishTextPost(content, name, anonymous ? 1 : 0, new ApiClient.ResultCallback() {
                                                    @Override
                                                    public void onStart() {

                                                    }

                                                    @Override
                                                    public void onSuccess(JSONObject t) {
                                                        // The server's "msg" field is preferred for the
                                                        // toast, with a fixed success text when it is
                                                        // absent.
                                                        showToast(t.containsKey("msg") ? t.getString("msg") : "发帖成功");
                                                        PostTipActivity.this.finish();
                                                    }

                                                    @Override
                                                    public void onError(String err) {
                                                        showToast(err);
                                                    }
                                                });
                                    }
                                })
                                .setNegativeButton("取消", null)
                                .show();
                    }

                    @Override
                    public void onFailure(String msg) {
                        showToast(msg);
                    }
                });
                break;

            case R.id.btnNiMing:
                anonymous = !anonymous;

                if(anonymous) {
                    ((CheckedTextView)v).setChecked(true);
                } else {
                    ((CheckedTextView)v).setChecked(false);
                }

            // The anonymity case has no break and falls through to here, which only breaks.
            default:
                break;
        }
    }

    /**
     * Asks for at most one missing profile detail: internal users need a home province, all others
     * a school.
     */
    private void checkProfile() {
        User user = null;

        try {
            // Any exception leaves the user null, and then nothing is prompted.
            user = x.getDb(DbHelper.daoConfig).findById(User.class, App.UserSession.getUserId());
        } catch(Exception e) {}


        if (user != null) {
            // Users without a viewable phone number are not checked at all.
            if (!TextUtils.isEmpty(user.getViewPhone())) {
                if (user.isInternal()) {
                    if (TextUtils.isEmpty(user.getHomeProvince())) {
                        promptHomeProvince();
                        return;
                    }
                } else {
                    if (TextUtils.isEmpty(user.getSchool())) {
                        promptSchool();
                        return;
                    }
                }
            }

        }
    }

    private void promptHomeProvince() {
        // Dialog rows match the provinces resource array one to one, so the clicked index picks
        // the province name to send.
        final String[] provinces = getResources().getStringArray(R.array.provinces);

        AlertDialog.Builder mBuilder = new AlertDialog.Builder(PostTipActivity.this)
                .setTitle("选择家乡")
                .setItems(provinces, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new UserInfoService().updateUserInfo(getApplicationContext(), "homeProvince", provinces[which], new ApiClient.ResultCallback() {
                            @Override
                            public void onStart() {

                            }

                            @Override
                            public void onSuccess(JSONObject jsonObject) {
                                try {
                                    // The server returns the updated user under "data"; it is
                                    // stored locally so the following checkProfile sees the new
                                    // value.
                                    User user = JSON.parseObject(jsonObject.getJSONObject("data").toJSONString(), User.class);
                                    org.xutils.x.getDb(DbHelper.daoConfig).saveOrUpdate(user);
                                } catch (DbException e) {
                                    e.printStackTrace();
                                }

                                // Re-checking after the save ends the chain once the field is
                                // filled, because checkProfile then prompts nothing.
                                checkProfile();
                            }

                            // Errors are ignored and the dialog is already closed, so the user is
                            // not asked again until checkProfile runs once more.
                            @Override
                            public void onError(String errorMsg) {

                            }
                        });
                    }
                })

                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                    }
                });

        mBuilder.show();
    }

    /**
     * Finds the schools for the stored user's country and city in the loaded config, then offers
     * them in a pick list.
     */
    private void promptSchool() {
        User user = null;
        try {
            user = x.getDb(DbHelper.daoConfig).findById(User.class, App.UserSession.getUserId());
        } catch(DbException e) {
            e.printStackTrace();
        }

        JSONObject configs = null;

        try {
            configs = ConfigLoader.readConfig();
        } catch(Exception e) {
            e.printStackTrace();
        }


        LogUtils.debug(configs.toJSONString());

        if(user != null) {
            JSONArray countrys = configs.getJSONArray("countrys");

            // Matches the user's inCountryId against each country's "id", then inCityId against
            // that country's "citys" entries.
            for(int i = 0; i < countrys.size(); i++) {
                if(countrys.getJSONObject(i).getIntValue("id") == user.getInCountryId()) {

                    JSONArray citys = countrys.getJSONObject(i).getJSONArray("citys");

                    for(int j = 0; j < citys.size(); j++) {

                        if(citys.getJSONObject(j).getIntValue("id") == user.getInCityId()) {

                            final JSONArray schoolsData = citys.getJSONObject(j).getJSONArray("schools");
                            // Names are copied in order, so a dialog index also indexes
                            // schoolsData for the school's id.
                            String schools[] = new String[schoolsData.size()];

                            for(int k = 0; k < schoolsData.size(); k++) {
                                schools[k] = schoolsData.getJSONObject(k).getString("schoolName");
                            }

                            AlertDialog.Builder mBuilder = new AlertDialog.Builder(PostTipActivity.this)
                                    .setTitle("选择就读学校")
                                    .setItems(schools, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Both the school's id and its name are sent for the
                                            // chosen row.
                                            new UserInfoService().updateSchool(getApplicationContext(), schoolsData.getJSONObject(which).getString("id"), schoolsData.getJSONObject(which).getString("schoolName"), new ApiClient.ResultCallback() {
                                                @Override
                                                public void onStart() {

                                                }

                                                @Override
                                                public void onSuccess(JSONObject jsonObject) {
                                                    try {
                                                        User user = JSON.parseObject(jsonObject.getJSONObject("data").toJSONString(), User.class);
                                                        org.xutils.x.getDb(DbHelper.daoConfig).saveOrUpdate(user);
                                                    } catch (DbException e) {
                                                        e.printStackTrace();
                                                    }

                                                    checkProfile();
                                                }

                                                @Override
                                                public void onError(String errorMsg) {

                                                }
                                            });
                                        }
                                    })

                                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                        }
                                    });

                            mBuilder.show();
                            // Only the first matching city is used.
                            return;
                        }
                    }

                    // Once the country matches, the search stops even if no city matched, and then
                    // no dialog is shown.
                    return;
                }
            }
        }

    }

}

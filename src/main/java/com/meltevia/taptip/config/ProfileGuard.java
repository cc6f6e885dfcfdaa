/*
 * Checks that the signed-in user's profile allows an action before the caller goes on. Both check
 * methods load the user row for App.UserSession's id from the xUtils database and apply the same
 * rules. The phone must be bound unless the action is ACTION_NO_PHONE_CHECK, and posting or
 * hometown actions also need a school or a home province, depending on whether the user is
 * internal. checkUserRequirements only reports the outcome to the ResultListener.
 * showRequirementDialogs also shows a dialog leading to the screen where the missing data can be
 * added.
 */
package com.meltevia.taptip.config;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.WindowManager;

import com.meltevia.taptip.activities.App;
import com.meltevia.taptip.activities.MyProfileActivity;
import com.meltevia.taptip.domain.User;
import com.meltevia.taptip.service.PostService;
import com.meltevia.taptip.util.DbHelper;
import com.meltevia.taptip.v2.actvities.ModifyPhoneActivity;

import org.xutils.ex.DbException;
import org.xutils.x;

public class ProfileGuard {
    /**
     * Action codes for the action argument; any other value makes the checks end without calling
     * the listener.
     */
    public static int ACTION_POST = 1;
    public static int ACTION_HOMETOWN = 2;
    public static int ACTION_NO_PHONE_CHECK = 3;


    public static void checkUserRequirements(int action, ResultListener resultListener) {
        // With no listener there is nobody to report to, so nothing is checked.
        if (resultListener == null) {
            return;
        }
        try {
            User currentUser = x.getDb(DbHelper.daoConfig).findById(User.class, App.UserSession.getUserId());
            // ACTION_NO_PHONE_CHECK is the only action that skips the phone test.
            if (TextUtils.isEmpty(currentUser.getViewPhone()) && action != ACTION_NO_PHONE_CHECK) {
                resultListener.onFailure("未绑定手机号");
                return;
            }
            // For posting, internal users are always refused, and other users must have a school
            // id.
            if (action == ACTION_POST) {
                if (currentUser.isInternal()) {
                    resultListener.onFailure("国内用户不能嗮图");
                    return;
                } else {
                    if (currentUser.getSchoolId() == null) {
                        resultListener.onFailure("");
                        return;
                    }
                }
            } else if (action == ACTION_HOMETOWN) {
                // For hometown, internal users need a home province and others need a school id.
                if (currentUser.isInternal()) {
                    if (TextUtils.isEmpty(currentUser.getHomeProvince())) {
                        resultListener.onFailure("");
                        return;
                    }
                } else {
                    if (currentUser.getSchoolId() == null) {
                        resultListener.onFailure("");
                        return;
                    }
                }
            } else if (action != ACTION_NO_PHONE_CHECK) {
                // An action code other than the three constants returns here without calling
                // either listener method, so the caller gets no answer.
                return;
            }
            // Reached for posting and hometown when every rule passes, and for
            // ACTION_NO_PHONE_CHECK with no profile rule applied.
            resultListener.onSuccess("");
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, including one thrown by the listener's own onSuccess, is reported as
            // a failure with an empty reason.
            resultListener.onFailure("");
        }
    }

    /**
     * Must run on the UI thread because it shows dialogs. onFailure is called right after a dialog
     * is shown, not after the user picks a button, so the caller should not wait on the dialog's
     * outcome.
     */
    public static void showRequirementDialogs(final Activity activity, int action, ResultListener resultListener) {
        if (resultListener == null) {
            return;
        }
        try {
            User currentUser = x.getDb(DbHelper.daoConfig).findById(User.class, App.UserSession.getUserId());
            if (TextUtils.isEmpty(currentUser.getViewPhone()) && action != ACTION_NO_PHONE_CHECK) {
                new AlertDialog.Builder(activity)
                        .setTitle("暂未绑定手机号?")
                        .setPositiveButton("去绑定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activity.startActivity(new Intent(activity, ModifyPhoneActivity.class));
                            }
                        })
                        .setNegativeButton("取消", null).show();
                // Failure is reported while the dialog is still open; the bind button only starts
                // the phone screen.
                resultListener.onFailure("未绑定手机号");
                return;
            }
            if (action == ACTION_POST) {
                if (currentUser.isInternal()) {
                    AlertDialog alertDialog = new AlertDialog.Builder(activity).setTitle("提示")
                            .setMessage("只有国外手机注册用户能发TOP贴哦,快修改为您的国外手机号吧")
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    // Closing this notice in any way finishes the calling
                                    // activity.
                                    activity.finish();
                                }
                            }).show();
                    // Dims what lies behind the dialog to 0.8, changed after show so it applies to
                    // the visible window.
                    WindowManager.LayoutParams lp = alertDialog.getWindow().getAttributes();
                    lp.dimAmount = (float) 0.8;
                    alertDialog.getWindow().setAttributes(lp);
                    resultListener.onFailure("国内用户不能嗮图");
                    return;
                } else {
                    if (currentUser.getSchoolId() == null) {
                        new AlertDialog.Builder(activity)
                                .setTitle("暂未绑定学校?")
                                .setPositiveButton("去绑定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Opens the profile screen for the current user so the
                                        // missing school can be set.
                                        Intent intent = new Intent(activity, MyProfileActivity.class);
                                        intent.putExtra("", PostService.getUserId(activity.getApplicationContext()));
                                        activity.startActivity(intent);
                                    }
                                })
                                .setNegativeButton("取消", null).show();
                        resultListener.onFailure("");
                        return;
                    }
                }
            } else if (action == ACTION_HOMETOWN) {
                if (currentUser.isInternal()) {
                    if (TextUtils.isEmpty(currentUser.getHomeProvince())) {
                        new AlertDialog.Builder(activity).setTitle("暂未绑定家乡?")
                                .setPositiveButton("去绑定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(activity, MyProfileActivity.class);
                                        intent.putExtra("", PostService.getUserId(activity.getApplicationContext()));
                                        activity.startActivity(intent);
                                    }
                                })
                                .setNegativeButton("取消", null).show();
                        resultListener.onFailure("");
                        return;
                    }
                } else {
                    if (currentUser.getSchoolId() == null) {
                        new AlertDialog.Builder(activity)
                                .setTitle("暂未绑定学校?")
                                .setPositiveButton("去绑定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(activity, MyProfileActivity.class);
                                        intent.putExtra("", PostService.getUserId(activity.getApplicationContext()));
                                        activity.startActivity(intent);
                                    }
                                })
                                .setNegativeButton("取消", null).show();
                        resultListener.onFailure("");
                        return;
                    }
                }
            } else if (action != ACTION_NO_PHONE_CHECK) {
                // Unknown action codes end here too, with no dialog and no listener call.
                return;
            }
            resultListener.onSuccess("");
        } catch (Exception e) {
            e.printStackTrace();
            resultListener.onFailure("");
        }
    }

    public static void checkPhoneBound(ResultListener resultListener) {
        try {
            // Only ever calls onFailure, and only when the phone is empty; a bound phone produces
            // no callback. Only DbException is caught here.
            User currentUser = x.getDb(DbHelper.daoConfig).findById(User.class, App.UserSession.getUserId());
            if (TextUtils.isEmpty(currentUser.getViewPhone())) {
                resultListener.onFailure("");
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * A check that reaches a verdict calls one of these with a message, which may be empty.
     */
    public interface ResultListener {
        void onSuccess(String result);

        void onFailure(String reason);
    }
}

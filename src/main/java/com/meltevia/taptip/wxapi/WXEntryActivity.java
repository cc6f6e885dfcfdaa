/*
 * Handles the WeChat response delivered to this activity and, for a login authorization, exchanges
 * its code with the backend through UserApi.login. The resulting LoginEntity goes through
 * ApiHelper.handleResult, and error and failure messages are shown as toasts. On success, a user
 * with no inCountry value goes to IntentionCountryActivity. Otherwise the user id and ticket are
 * stored, the user record is saved and MainActivity opens. Both destinations start in a cleared
 * new task.
 */
package com.meltevia.taptip.wxapi;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.meltevia.taptip.activities.IntentionCountryActivity;
import com.meltevia.taptip.activities.MainActivity;
import com.meltevia.taptip.util.DbHelper;
import com.meltevia.taptip.util.LogUtils;
import com.meltevia.taptip.util.PrefsUtils;
import com.meltevia.taptip.v2.api.ApiHelper;
import com.meltevia.taptip.v2.api2.UserApi;
import com.meltevia.taptip.v2.domain.LoginEntity;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.umeng.socialize.weixin.view.WXCallbackActivity;

import rx.Subscriber;

import org.xutils.ex.DbException;
import org.xutils.x;

/**
 * 微信登陆结果处理
 */

public class WXEntryActivity extends WXCallbackActivity {

    @Override
    public void onResp(BaseResp baseResp) {
        // The superclass handles the response first; only SendAuth responses, which carry the
        // authorization code, are processed further.
        super.onResp(baseResp);

        try {

            if (baseResp instanceof SendAuth.Resp) {

                final SendAuth.Resp resp = (SendAuth.Resp)baseResp;

                final String code = ((SendAuth.Resp) baseResp).code;

                LogUtils.debug("登陆: WXEntryActivity ErrCode："+resp.errCode);

                LogUtils.debug("登陆: WXEntryActivity code："+code);

                LogUtils.debug("\n登陆: WXEntryActivity state："+resp.state);

                // errCode is only logged, and the code goes to the login call in every case. The
                // raw Subscriber hands onNext an Object, which is cast to LoginEntity.
                UserApi.login(code, new Subscriber() {
                    @Override
                    public void onNext(Object data) {
                        handleLogin((LoginEntity) data);
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable throwable) {
                        // Login transport errors show the Throwable's message as a toast, and no
                        // screen is opened.
                        Toast.makeText(WXEntryActivity.this, throwable.getMessage(), Toast.LENGTH_SHORT).show();

                    }

                    public void handleLogin(final LoginEntity entity) {

                        ApiHelper.handleResult(entity, new ApiHelper.ResultCallback() {
                            @Override
                            public void onError(String msg) {

                                Toast.makeText(WXEntryActivity.this, msg, Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onSuccess() {
                                // TextUtils.isEmpty treats null and an empty string alike, so
                                // either inCountry value leads to country selection.
                                if (TextUtils.isEmpty(entity.getData().getInCountry())) {

                                    LogUtils.debug("微信登陆成功: "+entity.toString());

                                    // In this branch userId and ticket are written neither to
                                    // preferences nor to the database. The entity's data travels
                                    // as the Parcelable extra info, with from set to wx and
                                    // isCanceled set to false.
                                    Intent intent = new Intent(WXEntryActivity.this, IntentionCountryActivity.class);
                                    intent.putExtra("from", "wx");
                                    intent.putExtra("isCanceled", false);
                                    Bundle bundle = new Bundle();
                                    bundle.putParcelable("info", entity.getData());
                                    intent.putExtras(bundle);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);

                                }else {

                                    try{

                                        SharedPreferences sp = PrefsUtils.getPreferences(WXEntryActivity.this.getApplicationContext());
                                        SharedPreferences.Editor preferences = sp.edit();
                                        // commit() writes synchronously, so userId and ticket are
                                        // stored before MainActivity starts.
                                        preferences.putString("userId", entity.getData().getId() + "");
                                        preferences.putString("ticket", entity.getData().getTicket());
                                        preferences.commit();
                                        // saveOrUpdate inserts the user record or updates the row
                                        // with the same key. If it throws DbException, the
                                        // preferences are already committed but MainActivity is
                                        // not started and nothing is shown.
                                        x.getDb(DbHelper.daoConfig).saveOrUpdate(entity.getData()); // 保存用户信息
                                        Intent intent = new Intent(WXEntryActivity.this, MainActivity.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(intent);

                                    }catch (DbException e){

                                    }

                                }
                            }

                            @Override
                            public void onFailure(String msg) {

                                Toast.makeText(WXEntryActivity.this, msg, Toast.LENGTH_SHORT).show();

                            }
                        });
                    }
                });
            }
        } catch (Exception e) {
        }
    }

}

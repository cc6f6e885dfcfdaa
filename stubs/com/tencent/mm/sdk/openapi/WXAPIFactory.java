// Stand-in for the WeChat SDK's WXAPIFactory and the IWXAPI it makes. No WeChat app is here: the
// stand-in plays it. sendReq(SendAuth.Req) answers as WeChat does after the user agrees: it starts
// <package>.wxapi.WXEntryActivity with a SendAuth.Resp (errCode 0, the request's state, and a code
// kept per install, so the same device signs in as the same WeChat user); handleIntent reads it.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelmsg.SendAuth;

import java.util.UUID;

public class WXAPIFactory {
    private static final int COMMAND_SENDAUTH = 1;

    public static IWXAPI createWXAPI(final Context context, String appId) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String appId) {
                return true;
            }

            @Override
            public boolean isWXAppInstalled() {
                return true;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                if (!(req instanceof SendAuth.Req)) return false;
                SharedPreferences sp = context.getSharedPreferences("wechat_standin", Context.MODE_PRIVATE);
                if (!sp.contains("code")) sp.edit().putString("code", "wxcode-" + UUID.randomUUID()).commit();
                Intent intent = new Intent().setClassName(context, context.getPackageName() + ".wxapi.WXEntryActivity")
                        .putExtra("_wxapi_command_type", COMMAND_SENDAUTH)
                        .putExtra("_wxapi_baseresp_errcode", 0)
                        .putExtra("_wxapi_sendauth_resp_token", sp.getString("code", null))
                        .putExtra("_wxapi_sendauth_resp_state", ((SendAuth.Req) req).state)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent == null || intent.getIntExtra("_wxapi_command_type", 0) != COMMAND_SENDAUTH) return false;
                SendAuth.Resp resp = new SendAuth.Resp();
                resp.errCode = intent.getIntExtra("_wxapi_baseresp_errcode", 0);
                resp.code = intent.getStringExtra("_wxapi_sendauth_resp_token");
                resp.state = intent.getStringExtra("_wxapi_sendauth_resp_state");
                handler.onResp(resp);
                return true;
            }
        };
    }
}

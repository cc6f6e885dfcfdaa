// Stand-in for the WeChat SDK's BaseResp: the base of answers; errCode 0 means success.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {
    public int errCode;
}

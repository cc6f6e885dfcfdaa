// Stand-in for the Umeng share SDK's WBShareCallBackActivity (the Weibo share callback screen):
// no Weibo share runs here, so it is a plain Activity.
package com.umeng.socialize.media;

import android.app.Activity;

public class WBShareCallBackActivity extends Activity {
}

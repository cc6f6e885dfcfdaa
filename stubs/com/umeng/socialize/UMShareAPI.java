// Stand-in for the Umeng share SDK's UMShareAPI: the app only forwards activity results to it, and
// no share or third-party sign-in runs through it here.
package com.umeng.socialize;

import android.content.Intent;

public class UMShareAPI {
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}

/*
 * Subclasses Umeng's WBShareCallBackActivity without adding code, so all its behavior comes from
 * that library class.
 */
package com.meltevia.taptip.activities;

import com.umeng.socialize.media.WBShareCallBackActivity;

public class WBShareActivity extends WBShareCallBackActivity {

}

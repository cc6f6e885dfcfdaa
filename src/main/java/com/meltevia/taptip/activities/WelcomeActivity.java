/*
 * Shows the activity_welcome layout when created and adds nothing else to BaseActivity.
 */
package com.meltevia.taptip.activities;

import android.os.Bundle;

import com.meltevia.taptip.R;

public class WelcomeActivity extends BaseActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
    }
}

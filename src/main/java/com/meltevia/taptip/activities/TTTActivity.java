package com.meltevia.taptip.activities;

import android.os.Bundle;
import android.view.View;

import com.meltevia.taptip.R;
import com.meltevia.taptip.util.ActivityNavigator;

/**
 * The middle tab's chooser (MainActivity.click_3): opens the screen that writes a TAP, a TiP or a
 * TOP, and closes. Who may post what is checked by those screens (ProfileGuard).
 */
public class TTTActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ttt);
        findViewById(R.id.tttTap).setOnClickListener(this);
        findViewById(R.id.tttTip).setOnClickListener(this);
        findViewById(R.id.tttTop).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tttTap:
                ActivityNavigator.startActivityOptionalFinish(this, PostTapActivity.class, true);
                break;
            case R.id.tttTip:
                ActivityNavigator.startActivityOptionalFinish(this, PostTipActivity.class, true);
                break;
            case R.id.tttTop:
                ActivityNavigator.startActivityOptionalFinish(this, PostTopActivity.class, true);
                break;
            default:
                break;
        }
    }
}

/*
 * Entry screen that decides between the intro pager and the login screen. On creation it injects
 * views, passes a set of permissions to SlideUtils, starts a background config fetch and then
 * checks PrefsUtils.isFirstLaunch. On a first launch, three image slides are shown, and the go
 * button appears only on the last page. Clicking it stores "FIRST" = "1" in the "fff" preferences
 * and opens LoginActivity. Otherwise it goes straight to LoginActivity. The config fetch runs
 * alongside the intro; its result is only logged on success or toasted on error.
 */
package com.meltevia.taptip.activities;

import android.Manifest;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.meltevia.taptip.R;
import com.meltevia.taptip.service.ApiClient;
import com.meltevia.taptip.service.ConfigLoader;
import com.meltevia.taptip.util.ActivityNavigator;
import com.meltevia.taptip.util.LogUtils;
import com.meltevia.taptip.util.PrefsUtils;
import com.pelsarix.PagerView;
import com.pelsarix.SlideUtils;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class TapTipIntroNew extends BaseActivity {
	@ViewInject(R.id.pager_view)
	private LinearLayout pagerView;
	@ViewInject(R.id.ib_go)
	private Button goButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.intro_taptip_new);
		// Injection must come after setContentView so pagerView and goButton resolve against the
		// inflated layout; before it they stay null and showIntro would fail on them.
		x.view().inject(this);
		checkPermissions();

	}

	private void checkPermissions() {
		// 申请存储、网络和手机状态权限
		SlideUtils.addSlide(new String[]{
				Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.INTERNET,
                Manifest.permission.READ_PHONE_STATE
        }, 1, this);
        // fetchConfig only starts a thread and returns, so the first-launch check below never
        // waits for the configuration.
        fetchConfig();

		// First launch shows the intro; any later launch skips it and opens login at once.
		if (PrefsUtils.isFirstLaunch(TapTipIntroNew.this)) {
			showIntro();
		} else
			goToLogin();
	}

	public void showIntro() {
		PagerView introPager = new PagerView(TapTipIntroNew.this);

		// Three slides in this order, so page index 2 is the last one.
		introPager.addResourceSlide(R.drawable.a1guide819);
		introPager.addResourceSlide(R.drawable.a2guide819);
		introPager.addResourceSlide(R.drawable.a3guide819);

		introPager.setupView(R.layout.pager_view, R.id.ll, R.id.viewpager,
				R.drawable.dot);
		introPager.setListener(new PagerView.PageListener() {

			@Override
			public void onPageChanged(int lastScrollPage, boolean isLast) {
				// isLast drives the go button, so the user can leave only from the final slide;
				// paging back hides it again.
				if (isLast) {
					goButton.setVisibility(View.VISIBLE);
				} else {
					goButton.setVisibility(View.GONE);
				}
			}

			@Override
			public void onPageDragging() {
			}
		});

		// 将view设置到布局
		pagerView.removeAllViews();
		// removeAllViews runs first so a repeated showIntro leaves one pager in the container, not
		// a stack of them.
		pagerView.addView(introPager);
		goButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 记录已不是第一次进入
				SharedPreferences preferences = getSharedPreferences("fff", MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("FIRST", "1");
				// commit writes synchronously, so the value is stored before the next screen
				// starts.
				editor.commit();
				goToLogin();
			}
		});

	}
	public void goToLogin() {
		ActivityNavigator.startActivityOptionalFinish(TapTipIntroNew.this,
				LoginActivity.class, true);
	}

	private void fetchConfig() {
		new Thread(new Runnable() {
			public void run() {
				ConfigLoader configLoader = new ConfigLoader();
				configLoader.fetchConfig(getApplication(),
						new ApiClient.ResultCallback() {
							@Override
							public void onStart() {

							}

							@Override
							public void onSuccess(JSONObject result) {
								LogUtils.debug("获取配置成功");
							}

							@Override
							public void onError(String message) {
								Toast.makeText(TapTipIntroNew.this, message,
										Toast.LENGTH_SHORT).show();
							}
						});
			}
		}).start();

	}

	@Override
	protected void onResume() {
		// Disabled before super.onResume() so the flag is already off when BaseActivity's resume
		// logic runs.
		this.setSessionCheckEnabled(false);
		super.onResume();

	}
}

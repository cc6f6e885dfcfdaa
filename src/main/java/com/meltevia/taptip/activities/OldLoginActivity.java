/*
 * Presents an email and password login screen, and skips it when a stored user id and ticket are
 * both present. Pressing the login button validates both fields, disables the button, shows an
 * animated overlay and starts the login request from a worker thread. Request errors come back
 * through the callback and are posted to the UI thread to restore the screen. Other outcomes
 * arrive as LoginEvent objects in onEventMainThread, which stores the id and ticket from the
 * event's result and opens the main or registration screen. showLoading and hideLoading both treat
 * the first child of loadingLayer as the animated image.
 */
package com.meltevia.taptip.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.meltevia.taptip.R;
import com.meltevia.taptip.events.LoginEvent;
import com.meltevia.taptip.util.ActivityNavigator;
import com.meltevia.taptip.util.LogUtils;
import com.meltevia.taptip.util.PrefsUtils;
import com.meltevia.taptip.service.ApiClient;
import com.meltevia.taptip.service.AccountService2;
import com.meltevia.taptip.service.LoginService;
import com.meltevia.taptip.service.PostService;
import com.meltevia.taptip.image.KeyboardUtils;
import com.umeng.socialize.UMShareAPI;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class OldLoginActivity extends BaseActivity implements View.OnClickListener {
	private String pendingAccount;
	private String pendingPassword;
	@ViewInject(R.id.btnLogin)
	Button loginButton;

	UMShareAPI shareApi = null;

	LoginService loginSession;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both values must be non-empty for the login screen to be skipped; an empty id or an
		// empty ticket falls through to the form.
		String userId = PostService.getUserId(getApplicationContext());
		String ticket = PostService.getTicket(getApplicationContext());
		LogUtils.debug("userId: " + userId);
		LogUtils.debug("ticke: " + (TextUtils.isEmpty(ticket) ? "empty" : "present"));
		// login by original account token
		if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(ticket)) {
			ActivityNavigator.startActivityOptionalFinish(this, MainActivity.class, true);
			finish();
		}
		setContentView(R.layout.activity_old_login);
		// Fills the @ViewInject fields such as loginButton, so it has to run after setContentView
		// has created the views.
		x.view().inject(this);
		loginSession = new LoginService();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-enabling here lets the button work again each time the screen comes back to the
		// front, even if it was disabled while a request was running.
		loginButton.setOnClickListener(this);
		loginButton.setEnabled(true);
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	protected void onStop() {
		super.onStop();

		// Hides the overlay when the screen is no longer visible, so it is not still showing when
		// the user returns.
		hideLoading();
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
		case R.id.btnLogin:
			KeyboardUtils.hideKeyboard(v);
			if (validateInput()) {
				// Disabling the clicked button blocks a second request until onError or a
				// LoginEvent enables it again.
				v.setEnabled(false);
				// Posted to the view so that showLoading runs on the UI thread 50 ms later rather
				// than inside the click.
				v.postDelayed(new Runnable() {

					@Override
					public void run() {
						showLoading();
					}
				}, 50);
				new Thread(new Runnable() {

					@Override
					public void run() {
						final String account = ((EditText) findViewById(R.id.editAccount)).getText().toString();
						// The account type is fixed, whatever the user typed into the account
						// field.
						final String accountType = "EMAIL";
						final String password = ((EditText) findViewById(R.id.editPassword)).getText().toString();
						new AccountService2().loginWithAccount(account, accountType, password, new ApiClient.ResultCallback() {

							@Override
							public void onStart() {
							}

							@Override
							public void onSuccess(JSONObject response) {
							}

							@Override
							public void onError(final String msg) {
								// v.post queues the toast and view changes on the UI thread,
								// whichever thread delivers the error.
								v.post(new Runnable() {
									@Override
									public void run() {
										showToast(msg);
										hideLoading();
										loginButton.setEnabled(true);
									}
								});

							}
						});
					}
				}).start();
			}
			break;

		default:
			break;
		}

	}

	/**
	 * Checks the account first and returns at the first empty field, so only one toast appears.
	 * Only an exact empty string fails: a field holding just spaces passes.
	 */
	private boolean validateInput() {
		String accountContent = ((EditText) findViewById(R.id.editAccount)).getText().toString();

		if (accountContent.equals("")) {
			showToast("账号不能为空");
			return false;
		} else {
			String passwordContent = ((EditText) findViewById(R.id.editPassword)).getText().toString();
			if (passwordContent.equals("")) {
				showToast("密码不能为空");
				return false;
			}
		}
		return true;
	}

	private void hideLoading() {
		// Runs 100 ms later. Any exception, such as a missing layer or a drawable that is not an
		// AnimationDrawable, is swallowed, and the layer then keeps its visibility.
		getWindow().getDecorView().postDelayed(new Runnable() {

			@Override
			public void run() {
				try {
					ImageView imageView = (ImageView) ((ViewGroup) findViewById(R.id.loadingLayer)).getChildAt(0);
					AnimationDrawable ad = (AnimationDrawable) (imageView.getDrawable());
					ad.stop();
					((ViewGroup) findViewById(R.id.loadingLayer)).setVisibility(View.GONE);
				} catch (Exception e) {
				}
			}
		}, 100);
	}

	private void showLoading() {
		try {
			ImageView imageView = (ImageView) ((ViewGroup) findViewById(R.id.loadingLayer)).getChildAt(0);
			// Setting the resource on each call gives the image its frame animation before the
			// cast below. The layer is made visible before the animation starts.
			imageView.setImageResource(R.drawable.login_anim);
			AnimationDrawable ad = (AnimationDrawable) (imageView.getDrawable());
			((ViewGroup) findViewById(R.id.loadingLayer)).setVisibility(View.VISIBLE);
			ad.start();
		} catch (Exception e) {

		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
			// Activity results are forwarded only once shareApi has been set.
			if (shareApi != null) {
				shareApi.onActivityResult(requestCode, resultCode, data);
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onEventMainThread(Object event) {
		if (event instanceof LoginEvent) {
			// The button is re-enabled for every LoginEvent, whatever its status, before the
			// status is examined.
			getWindow().getDecorView().post(new Runnable() {
				@Override
				public void run() {
					findViewById(R.id.btnLogin).setEnabled(true);
				}
			});
			LoginEvent resultEvent = (LoginEvent) event;
			// Statuses 2 and 16 hide loading and show the event's message. Status 8 saves the
			// session and opens MainActivity, 32 saves it and opens the profile step. Any other
			// status only re-enables the button.
			switch (resultEvent.status) {
			case LoginEvent.STATUS_PUBLIC_KEY_FAILED:
				hideLoading();
				Toast.makeText(this, resultEvent.msg, Toast.LENGTH_SHORT).show();
				break;
			case LoginEvent.STATUS_PROFILE_COMPLETED:
				// save userId and ticket to local
				saveSession(resultEvent);
				hideLoading();
				ActivityNavigator.startActivityOptionalFinish(this, MainActivity.class, true);
				break;
			case LoginEvent.STATUS_NEW_USER:
				saveSession(resultEvent);
				hideLoading();
				ActivityNavigator.startActivityOptionalFinish(this, RegStep2Activity.class, false);
				break;
			case LoginEvent.STATUS_PROFILE_FAILED:
				hideLoading();
				Toast.makeText(this, resultEvent.msg, Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}

		}

		LogUtils.debug("onEventMainThread  " + event.toString());

	}

	private void saveSession(LoginEvent resultEvent) {
		// The event's result must be a JSONObject with "id" and "ticket" fields, which are stored
		// under the keys userId and ticket.
		JSONObject transformedResult = (JSONObject) resultEvent.result;
		String userId = transformedResult.getString("id");
		String ticket = transformedResult.getString("ticket");
		SharedPreferences.Editor editor = PrefsUtils.getPreferences(getApplicationContext()).edit();
		editor.putString("userId", userId);
		editor.putString("ticket", ticket);
		// commit writes synchronously, so both values are saved before the caller goes on to open
		// the next screen.
		editor.commit();
	}

	@Override
	public void onEventBackgroundThread(Object event) {
		// Background-thread events are only logged.
		LogUtils.debug("onEventBackgroundThread: " + event.toString());
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

}

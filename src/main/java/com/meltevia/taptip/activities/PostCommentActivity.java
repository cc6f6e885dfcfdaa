/*
 * Lets the user write a comment on the post named by the "id" intent extra and send it through
 * PostService, either anonymously or not. When the post's author, given by the "userId" extra, is
 * not the stored user, a bar with the btnNiMing toggle is attached above the soft keyboard while
 * the keyboard is visible and removed when it hides. On the user's own post that bar is never set
 * up, and anonymousMode comes from the "anonymous" extra instead. ProfileGuard with
 * ACTION_HOMETOWN runs both when the screen opens and before each submit, and the comment is sent
 * only from its success callback. A ProgressDialog covers the request and is dismissed on error,
 * in onStop, and in the base class's response callbacks.
 */
package com.meltevia.taptip.activities;

import android.app.ProgressDialog;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.CheckedTextView;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.meltevia.taptip.R;
import com.meltevia.taptip.config.ProfileGuard;
import com.meltevia.taptip.service.ApiClient;
import com.meltevia.taptip.service.PostService;
import com.meltevia.taptip.util.KeyboardObserver;
import com.zhy.android.percent.support.PercentRelativeLayout;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class PostCommentActivity extends BaseActivity implements View.OnClickListener {
    @ViewInject(R.id.commentContent)
    EditText commentContent;
    ProgressDialog progressDialog;
    PercentRelativeLayout rootView;
    /**
     * Inflated once and reused: it is added to rootView when the keyboard appears and removed when
     * the keyboard hides.
     */
    View bottomView = null;
    /**
     * 12% of the display width: a 1080 px wide display gives (int) 129.6 = 129.
     */
    int bottomMargin = 0;
    int screenHeight = 0;
    int navigationBarHeight = 0;
    /**
     * Guards against adding bottomView a second time, since Android throws IllegalStateException
     * when a view that already has a parent is added again.
     */
    boolean bottomViewShown = false;
    /**
     * Either 0 or 1. It is sent with the comment and flipped by the btnNiMing toggle.
     */
    private int anonymousMode = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_comment);
        x.view().inject(this);
        rootView = (PercentRelativeLayout) findViewById(R.id.postCommentRootView);
        bottomView = View.inflate(this, R.layout.layout_tap_bottom, null);
        bottomView.findViewById(R.id.bottomViewLeftImg).setVisibility(View.INVISIBLE);
        screenHeight = this.getWindowManager().getDefaultDisplay().getHeight();
        bottomMargin = (int) (getWindowManager().getDefaultDisplay().getWidth() * 0.12f);
        findViewById(R.id.btnSubmit).setOnClickListener(this);
        bottomView.findViewById(R.id.btnNiMing).setOnClickListener(this);
        // check if user commenting on his own post
        if (!getIntent().getStringExtra("userId").equals(PostService.getUserId(getApplicationContext()))) {
            this.setupKeyboardListener();
        } else {
            boolean isAnonymous = getIntent().getBooleanExtra("anonymous", false);
            if (isAnonymous) {
                anonymousMode = 1;
            } else {
                anonymousMode = 0;
            }
        }

        // The check's result is not used here; a failure only shows its message.
        ProfileGuard.showRequirementDialogs(PostCommentActivity.this, ProfileGuard.ACTION_HOMETOWN, new ProfileGuard.ResultListener() {
            @Override
            public void onSuccess(String json) {

            }

            @Override
            public void onFailure(String msg) {
                showToast(msg);
            }
        });
    }

    private void setupKeyboardListener() {
        Rect r = new Rect();
        // r will be populated with the coordinates of your view that area still visible.
        this.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);

        DisplayMetrics dm = new DisplayMetrics();
        if (Build.VERSION.SDK_INT >= 17) {
            this.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        }
        this.getWindow().findViewById(android.R.id.content);
        // Real display height minus the bottom of the visible frame. For example, 1920 and 1800
        // give 120.
        this.navigationBarHeight = dm.heightPixels - r.bottom;
        // 显示软键盘
        commentContent.requestFocus();
        KeyboardObserver.observeKeyboard(this, new KeyboardObserver.KeyboardListener() {

            @Override
            public void onKeyboardChanged(int keyboardHeight, boolean isVisible) {
                if (isVisible) {
                    if (!bottomViewShown) {
                        bottomViewShown = true;
                        rootView.addView(bottomView);
                        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) bottomView.getLayoutParams();
                        // Places the bar just above the keyboard. For example, screenHeight 1800,
                        // keyboard 700, bottomMargin 129 and navigationBarHeight 120 give 1800 -
                        // 700 - 129 + 120 = 1091.
                        params.topMargin = screenHeight - keyboardHeight - bottomMargin + navigationBarHeight;
                        bottomView.setLayoutParams(params);
                        bottomView.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_in));
                    }

                } else {
                    if (bottomViewShown) {
                        bottomViewShown = false;
                        rootView.removeView(bottomView);
                        bottomView.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_out));
                    }

                }
            }
        });
    }

    @Override
    protected void handleResponse(Object response) {
        super.handleResponse(response);
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        finish();
    }

    @Override
    protected void onRequestError(Object response) {
        super.onRequestError(response);
        // The error text is shown only while the dialog is still showing, that is, while a submit
        // is in progress.
        if (progressDialog != null && progressDialog.isShowing()) {
            showToast(response.toString());
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onRequestFailed(Object response) {
        super.onRequestFailed(response);
        if (progressDialog != null && progressDialog.isShowing()) {
            showToast(response.toString());
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Closes the dialog so that it does not outlive the visible activity; this also covers the
        // success path, which finishes without dismissing.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSubmit:
                submitComment();
                break;
            case R.id.btnNiMing:
                // Flips between 0 and 1 and sets the CheckedTextView's check to match, so 1 shows
                // as checked.
                anonymousMode = anonymousMode == 0 ? 1 : 0;
                if (anonymousMode == 0) {
                    ((CheckedTextView) v).setChecked(false);
                } else {
                    ((CheckedTextView) v).setChecked(true);
                }
                break;
            default:
                break;
        }
    }

    public void submitComment() {
        ProfileGuard.showRequirementDialogs(PostCommentActivity.this, ProfileGuard.ACTION_HOMETOWN, new ProfileGuard.ResultListener() {
            @Override
            public void onSuccess(String json) {
                // The content is read only after the profile check succeeds, and an empty comment
                // shows a toast without sending a request.
                String content = commentContent.getText().toString();
                String id = getIntent().getStringExtra("id");
                if (TextUtils.isEmpty(content)) {
                    showToast("评论不能为空");
                } else {
                    // A new dialog is made for each submit and kept in the field, so the error
                    // callbacks and onStop can dismiss it.
                    progressDialog = new ProgressDialog(PostCommentActivity.this);
                    progressDialog.setMessage("正在回帖,请稍等...");
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.show();
                    PostService postService = new PostService();
                    postService.commentOnPost(id, content, anonymousMode, new ApiClient.ResultCallback() {

                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onSuccess(JSONObject response) {
                            showToast("回复成功!");
                            finish();
                        }

                        @Override
                        public void onError(String msg) {
                            // The activity stays open after an error, so the user can edit the
                            // text and submit again.
                            progressDialog.dismiss();
                            showToast(msg);
                        }
                    });
                }
            }

            @Override
            public void onFailure(String msg) {
                showToast(msg);
            }
        });
    }
}

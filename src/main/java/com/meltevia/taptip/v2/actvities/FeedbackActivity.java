/*
 * Sends the feedback text the user typed to the server and closes the screen once the server
 * accepts it. A tap on submit disables the button and cross-fades the send icon into a progress
 * bar. The request callback then either finishes the activity on success or fades the icon back
 * and re-enables the button so the user can try again.
 */
package com.meltevia.taptip.v2.actvities;

import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.meltevia.taptip.R;
import com.meltevia.taptip.v2.api.ApiHelper;
import com.meltevia.taptip.v2.api2.UserApi;
import com.meltevia.taptip.v2.domain.BaseResponseEntity;

import callback.RequestCallback;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class FeedbackActivity extends BaseActivity implements View.OnClickListener {
    @ViewInject(R.id.etFeedBack)
    EditText feedbackInput;
    @ViewInject(R.id.btnSubmit)
    View submitButton;
    @ViewInject(R.id.feedbackProgress)
    ProgressBar progressBar;
    @ViewInject(R.id.feedbackIvSend)
    ImageView sendIcon;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        x.view().inject(this);
        submitButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the submit button is registered with this listener, so the switch handles that
        // single id.
        switch (v.getId()){
            case R.id.btnSubmit:
                // The button is disabled before sending so repeated taps can't start a second
                // request. Each error and failure path below enables it again.
                submitButton.setEnabled(false);
                sendIcon.setVisibility(View.INVISIBLE);
                sendIcon.startAnimation(
                        AnimationUtils.loadAnimation(FeedbackActivity.this,
                                android.R.anim.fade_out));
                progressBar.setVisibility(View.VISIBLE);
                progressBar.startAnimation(
                        AnimationUtils.loadAnimation(FeedbackActivity.this,
                                android.R.anim.fade_in));
                // The text is sent as typed; nothing here checks for empty or blank input.
                UserApi.feedback(feedbackInput.getText().toString(), new RequestCallback<BaseResponseEntity>() {
                    @Override
                    public void onSuccess(BaseResponseEntity result) {
                        onResponse(result);
                    }

                    @Override
                    public void onFinished() {
                        // onFinished only hides the progress bar; bringing back the icon and the
                        // button is left to the error paths.
                        progressBar.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onError(Throwable cause) {
                        showToast(cause.getMessage());
                        progressBar.setVisibility(View.INVISIBLE);
                        progressBar.startAnimation(
                                AnimationUtils.loadAnimation(FeedbackActivity.this,
                                        android.R.anim.fade_out));
                        sendIcon.setVisibility(View.VISIBLE);
                        sendIcon.startAnimation(
                                AnimationUtils.loadAnimation(FeedbackActivity.this,
                                        android.R.anim.fade_in));
                        submitButton.setEnabled(true);
                    }

                    // The transport worked. handleResult then routes the reply to onSuccess,
                    // onFailure or onError depending on what ApiHelper finds in it.
                    public void onResponse(BaseResponseEntity response){
                        ApiHelper.handleResult(response, new ApiHelper.ResultCallback() {
                            @Override
                            public void onError(String message) {
                                showToast(message);
                                progressBar.setVisibility(View.INVISIBLE);
                                progressBar.startAnimation(
                                        AnimationUtils.loadAnimation(FeedbackActivity.this,
                                                android.R.anim.fade_out));
                                sendIcon.setVisibility(View.VISIBLE);
                                submitButton.setEnabled(true);
                                sendIcon.startAnimation(
                                        AnimationUtils.loadAnimation(FeedbackActivity.this,
                                                android.R.anim.fade_in));
                            }

                            @Override
                            public void onSuccess() {
                                progressBar.setVisibility(View.INVISIBLE);
                                showToast("反馈成功!");
                                // finish closes the screen, so this path leaves the button
                                // disabled and the icon hidden.
                                finish();
                            }

                            @Override
                            public void onFailure(String message) {
                                progressBar.setVisibility(View.INVISIBLE);
                                progressBar.startAnimation(
                                        AnimationUtils.loadAnimation(FeedbackActivity.this,
                                                android.R.anim.fade_out));
                                showToast(message);
                                sendIcon.setVisibility(View.VISIBLE);
                                submitButton.setEnabled(true);
                                sendIcon.startAnimation(
                                        AnimationUtils.loadAnimation(FeedbackActivity.this,
                                                android.R.anim.fade_in));
                            }
                        });
                    }
                });
                break;
        }
    }

}

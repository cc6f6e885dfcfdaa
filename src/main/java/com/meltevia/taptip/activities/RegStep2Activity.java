/*
 * Collects nickname, sex and an avatar for the account just created and forwards them as extras to
 * IntentionCountryActivity. Nothing but the avatar image leaves the device here. Tapping the
 * avatar opens the picker, and the cropped image comes back to onCropResult, which shows it at
 * once and uploads it through the Alibaba media service. The upload's uri is kept in avatar, and
 * Next forwards that field as it stands, so moving on before any upload completes passes null.
 */
package com.meltevia.taptip.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.alibaba.sdk.android.AlibabaSDK;
import com.alibaba.sdk.android.callback.InitResultCallback;
import com.alibaba.sdk.android.media.MediaService;
import com.alibaba.sdk.android.media.upload.UploadListener;
import com.alibaba.sdk.android.media.upload.UploadOptions;
import com.alibaba.sdk.android.media.upload.UploadTask;
import com.alibaba.sdk.android.media.utils.FailReason;
import com.bumptech.glide.Glide;
import com.meltevia.taptip.R;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.util.UUID;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 完善资料: nickname, sex and avatar (picked, cropped and uploaded like MeFragment2's), handed on
 * to IntentionCountryActivity, which completes the profile with the chosen country and city.
 * The new user's userId and ticket are already stored.
 */
public class RegStep2Activity extends BaseActivity implements View.OnClickListener {
    @ViewInject(R.id.reg2_avatar) ImageView avatarView;
    @ViewInject(R.id.reg2_nickname) EditText nicknameInput;
    @ViewInject(R.id.reg2_sex) RadioGroup sexGroup;
    @ViewInject(R.id.reg2_btnNext) Button nextButton;
    /** The uploaded avatar's uri; null until an upload completes. */
    String avatar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reg_step2);
        // Injection must come after setContentView and before the listeners below use the fields.
        x.view().inject(this);
        avatarView.setOnClickListener(this);
        nextButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.reg2_avatar:
                openImagePicker();
                break;
            case R.id.reg2_btnNext:
                // A nickname of only spaces counts as empty; the same trimmed text is the one
                // forwarded.
                if (TextUtils.isEmpty(nicknameInput.getText().toString().trim())) {
                    showToast("昵称不能为空");
                    break;
                }
                Intent intent = new Intent(this, IntentionCountryActivity.class);
                intent.putExtra("nickname", nicknameInput.getText().toString().trim());
                // "1" only when the male button is checked; any other state, including nothing
                // checked (id -1), gives "0".
                intent.putExtra("sex", sexGroup.getCheckedRadioButtonId() == R.id.reg2_male ? "1" : "0");
                // May be null when no upload has completed yet.
                intent.putExtra("avatar", avatar);
                startActivity(intent);
                break;
        }
    }

    /**
     * Uploads the cropped image to the avatar folder and keeps its uri.
     */
    @Override
    public void onCropResult(@NonNull Intent result) {
        final Uri resultUri = UCrop.getOutput(result);
        if (resultUri == null) {
            showToast(getString(R.string.toast_cannot_retrieve_cropped_image));
            return;
        }
        // The local crop is shown before the upload starts, so the picture on screen does not mean
        // avatar was set; a failed upload leaves them different.
        Glide.with(this).load(resultUri).into(avatarView);
        // The SDK is initialised on every crop, and the upload starts only from its success
        // callback.
        AlibabaSDK.asyncInit(getApplicationContext(), new InitResultCallback() {
            @Override
            public void onSuccess() {
                UploadOptions options = new UploadOptions.Builder()
                        .aliases(UUID.randomUUID().toString())
                        .dir("/avatar/").build();
                AlibabaSDK.getService(MediaService.class).upload(new File(resultUri.getPath()), "YOUR_MEDIA_NAMESPACE", options, new UploadListener() {
                    @Override public void onUploading(UploadTask uploadTask) {
                    }

                    @Override public void onUploadFailed(UploadTask uploadTask, FailReason failReason) {
                        // A failure only shows a toast, and avatar keeps whatever an earlier
                        // upload left in it.
                        showToast("上传失败!\n" + failReason.getMessage());
                    }

                    @Override public void onUploadComplete(UploadTask uploadTask) {
                        // With several crops in a row, avatar ends up holding the uri of whichever
                        // upload completes last.
                        avatar = uploadTask.getResult().uri;
                        showToast("上传成功!");
                    }

                    @Override public void onUploadCancelled(UploadTask uploadTask) {
                    }
                });
            }

            @Override
            public void onFailure(int code, String message) {
                showToast("上传失败!\n" + message);
            }
        });
    }
}

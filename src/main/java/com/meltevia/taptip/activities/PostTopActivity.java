/*
 * Lets the user compose a short post with attached images and an anonymity toggle, then uploads
 * the images and publishes the post. Photos enter a three-column grid through the gallery picker
 * with crop (onCropResult) or the camera (onActivityResult with compression). The grid's list
 * always ends in an empty "add" slot. Submitting first passes ProfileGuard, then uploads each
 * image one after another through the Alibaba MediaService while a progress dialog tracks the
 * bytes. The resulting URIs are joined with '#' and sent with the text through PostService. The
 * image list, uploaded addresses and pending camera URI are saved and restored across recreation.
 */
package com.meltevia.taptip.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.sdk.android.AlibabaSDK;
import com.alibaba.sdk.android.callback.InitResultCallback;
import com.alibaba.sdk.android.media.MediaService;
import com.alibaba.sdk.android.media.upload.UploadListener;
import com.alibaba.sdk.android.media.upload.UploadOptions;
import com.alibaba.sdk.android.media.upload.UploadTask;
import com.alibaba.sdk.android.media.utils.FailReason;
import com.bumptech.glide.Glide;
import com.meltevia.taptip.R;
import com.meltevia.taptip.config.ProfileGuard;
import com.meltevia.taptip.domain.ImgEntity;
import com.meltevia.taptip.domain.User;
import com.meltevia.taptip.image.ImageHelper;
import com.meltevia.taptip.service.AccountService2;
import com.meltevia.taptip.service.ApiClient;
import com.meltevia.taptip.service.ConfigLoader;
import com.meltevia.taptip.service.PostService;
import com.meltevia.taptip.util.DbHelper;
import com.meltevia.taptip.util.KeyboardObserver;
import com.meltevia.taptip.util.LogUtils;
import com.meltevia.taptip.v2.actvities.ModifyPhoneActivity;
import com.yalantis.ucrop.UCrop;
import com.zhy.android.percent.support.PercentRelativeLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.xutils.ex.DbException;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * Screen that hosts the editor, image grid and keyboard-anchored bottom bar, and handles the
 * submit and anonymity buttons itself.
 */
public class PostTopActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Parent layout to which the bottom bar is added while the keyboard is up and from which it is
     * removed when the keyboard hides.
     */
    @ViewInject(R.id.postTapRootView)
    private PercentRelativeLayout postRootView;
    /**
     * Grid of picked images; its last cell is always the empty "add" slot.
     */
    @ViewInject(R.id.tapImgEditor)
    RecyclerView imageRecycler;

    /**
     * Owns the image list that submitPost reads and that is saved in onSaveInstanceState.
     */
    ImageAdapter imageAdapter;

    /**
     * Either 0 or 1, flipped by the btnNiMing button and passed unchanged to publishImagePost.
     */
    private int anonymousMode = 0;
    /**
     * Bottom bar inflated once in onCreate and reused on every keyboard show and hide.
     */
    View bottomView = null;

    /**
     * Twelve percent of the screen width in pixels, e.g. 129 on a 1080-pixel-wide display; used
     * for the grid's offset and the bar's gap above the keyboard.
     */
    int sideMargin = 0;
    int screenHeight = 0;

    /**
     * Height of the real display below the visible frame, measured once in onCreate and added back
     * when placing the bottom bar.
     */
    int statusBarHeight = 0;
    /**
     * A fresh dialog is made on each submit; the upload and publish callbacks update and dismiss
     * it.
     */
    ProgressDialog progressDialog;
    /**
     * Uploaded image URIs joined by '#', sent as the image field of the post; an empty string
     * means no images.
     */
    String remoteImgAddrs = "";

    /**
     * Sum of the sizes of all local files to upload; the denominator of the progress percentage.
     */
    long totalFileSize = 0L;
    /**
     * Bytes of images already fully uploaded, so progress for the next file starts from them.
     */
    long uploadedBytes = 0L;

    private static final int REQUEST_CODE = 1;
    /**
     * Keeps the bottom bar from being added twice or removed when it is not attached.
     */
    boolean bottomViewShown = false;

    /**
     * Target URI of the camera capture; kept until the camera result arrives and saved across
     * recreation so the photo is not lost.
     */
    Uri outputUri;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_top);
        // Injection must follow setContentView so that the annotated views exist to be bound.
        x.view().inject(this);



        // The visible frame excludes the area covered by system bars at the time of the call.
        Rect localRect = new Rect();
        this.getWindow().getDecorView().getWindowVisibleDisplayFrame(localRect);
        DisplayMetrics realSize = new DisplayMetrics();
        // getRealMetrics is only available from API level 17 on, so the full display height is
        // read only there.
        if (Build.VERSION.SDK_INT >= 17){
            this.getWindowManager().getDefaultDisplay().getRealMetrics(realSize);
        }

        getWindow().findViewById(android.R.id.content);
        // Example: a real height of 1920 with the visible frame ending at 1794 gives 126.
        statusBarHeight=realSize.heightPixels-localRect.bottom;


        // Three images per row.
        imageRecycler.setLayoutManager(new GridLayoutManager(this, 3));
        imageAdapter = new ImageAdapter();
        imageAdapter.setItemClickListener(this);
        imageRecycler.setAdapter(imageAdapter);
        findViewById(R.id.btnSubmit).setOnClickListener(this);

        //下方内容视图
        bottomView = View.inflate(this, R.layout.layout_tap_bottom, null);
        // The bar's left image acts like tapping the grid's last cell, which is the "add" slot, so
        // it opens the same gallery/camera chooser.
        bottomView.findViewById(R.id.bottomViewLeftImg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (imageAdapter!=null) {
                    imageAdapter.onImageSlotClicked(imageAdapter.images.size() - 1, view.getContext());
                }
            }
        });

        // Display size in pixels, used only for laying out the grid and the bottom bar.
        screenHeight = getWindowManager().getDefaultDisplay().getHeight();
        sideMargin = (int) (getWindowManager().getDefaultDisplay().getWidth() * 0.12f);
        bottomView.findViewById(R.id.btnNiMing).setOnClickListener(this);
        ViewGroup.MarginLayoutParams imgParams = (ViewGroup.MarginLayoutParams) imageRecycler.getLayoutParams();
        // Sets the top margin to -sideMargin + 20, pulling the grid upward; with sideMargin 129
        // the margin becomes -109.
        imgParams.topMargin =- sideMargin +20;
        imageRecycler.setLayoutParams(imgParams);

        // Shows the bottom bar just above the soft keyboard while it is open and hides it when it
        // closes.
        KeyboardObserver.observeKeyboard(this, new KeyboardObserver.KeyboardListener() {
            @Override
            public void onKeyboardChanged(int keyboardHeight, boolean shown) {
                if (shown) {//显示键盘

                    if (!bottomViewShown) {
                        bottomViewShown = true;
                        postRootView.addView(bottomView);
                        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) bottomView.getLayoutParams();
                        // Places the bar's top just above the keyboard. Example: 1920 - 800 - 129
                        // + 126 = 1117 pixels.
                        lp.topMargin = screenHeight - keyboardHeight - sideMargin+statusBarHeight;
                        bottomView.setLayoutParams(lp);
                        bottomView.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_in));
                    }
                } else {
                    if (bottomViewShown) {
                        bottomViewShown = false;
                        // Detaching the bar on hide lets the next show add it again with a fresh
                        // margin for the new keyboard height.
                        postRootView.removeView(bottomView);
                        bottomView.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_out));
                    }
                }
            }
        });

    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSubmit://发帖
                // Posting only proceeds if ProfileGuard reports the profile meets the posting
                // requirements; otherwise its error is shown.
                ProfileGuard.showRequirementDialogs(PostTopActivity.this, ProfileGuard.ACTION_POST, new ProfileGuard.ResultListener() {
                    @Override
                    public void onSuccess(String result) {
                            submitPost();
                    }

                    @Override
                    public void onFailure(String error) {
                        showToast(error);
                    }
                });
                break;
            case R.id.btnNiMing://匿名
                // Flips between 0 and 1; the checked state below mirrors the new value.
                anonymousMode = (anonymousMode == 0 ? 1 : 0);
                if (anonymousMode==0){
                    ((CheckedTextView) v).setChecked(false);
                }else {
                    ((CheckedTextView) v).setChecked(true);
                }
                break;
        }
    }

    private void submitPost() {
        // Text of one character or less is rejected, so "a" fails and "ab" passes; whitespace
        // counts toward the length.
        if (((EditText) findViewById(R.id.tapEditor)).getText().toString().length() <= 1) {
            showToast("帖子太短啦");
            return;
        }
        // The dialog shows a 0–100 percentage and cannot be dismissed by an outside touch until an
        // upload fails.
        progressDialog = new ProgressDialog(PostTopActivity.this);
        progressDialog.setTitle("正在发帖中....请稍等");
        progressDialog.setMax(100);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        // A new submit starts its totals and addresses afresh, after an earlier failed one.
        totalFileSize = 0;
        uploadedBytes = 0;
        remoteImgAddrs = "";

        // A list of one entry holds only the empty "add" slot, so more than one means there are
        // real images to upload.
        if (imageAdapter != null && imageAdapter.images != null && imageAdapter.images.size() > 1) {
            final List<ImgEntity> imageList = imageAdapter.images;
            // Only entries with a path to an existing file count, matching the entries the upload
            // chain actually sends.
            for (int i = 0; i < imageList.size(); i++) {
                if (!TextUtils.isEmpty(imageList.get(i).localUrl)) {
                    File file = new File(imageList.get(i).localUrl);
                    if (file.exists()) {
                        totalFileSize += file.length();
                    }
                }
            }

            ((EditText) findViewById(R.id.tapEditor)).getText().toString();
            // The media service is only usable after the SDK finishes initialising, so the upload
            // chain starts in onSuccess.
            AlibabaSDK.asyncInit(getApplicationContext(), new InitResultCallback() {

                // Uploads the image at nextIndex and recurses from its completion callback, so
                // images go up one at a time in list order and the addresses keep that order.
                // Entries without a path or file are skipped. Reaching the end of the list
                // publishes the post.
                void uploadImageAt(final int nextIndex, final MediaService service) {
                    if (nextIndex == imageList.size()) {
                        // Every image has been handled, so the post is published with the
                        // collected addresses and the current anonymity mode.
                        new PostService().publishImagePost(((EditText) findViewById(R.id.tapEditor)).getText().toString(), ""
                                , anonymousMode, remoteImgAddrs, new ApiClient.ResultCallback() {
                            @Override
                            public void onStart() {

                            }

                            @Override
                            public void onSuccess(JSONObject jsonObjectBody) {
                                // On success the server's "msg" is shown if present, otherwise a
                                // default message, and the screen closes.
                                progressDialog.dismiss();
                                showToast(jsonObjectBody.containsKey("msg") ? jsonObjectBody.getString("msg") : "发帖成功");
                                finish();
                            }

                            @Override
                            public void onError(String errorMsgStr) {
                                progressDialog.dismiss();
                                showToast(errorMsgStr);
                            }
                        });
                    } else {
                        // Each file gets a random UUID alias under the "/top/" directory, so
                        // repeated uploads never share a name.
                        UploadOptions cacheOptions = new UploadOptions.Builder()
                                .aliases(UUID.randomUUID().toString())
                                .dir("/top/").build();

                        // The trailing "add" slot has no local path and is skipped here, moving
                        // straight to the next index.
                        if (!TextUtils.isEmpty(imageList.get(nextIndex).localUrl)) {
                            File file = new File(imageList.get(nextIndex).localUrl);
                            if (file.exists()) {
                                service.upload(file, "taptip", cacheOptions, new UploadListener() {
                                    @Override
                                    public void onUploading(UploadTask task) {
                                        // The count excludes the trailing "add" slot: with two
                                        // photos plus the slot, the first upload reads 1/2.
                                        progressDialog.setTitle("正在上传图片(" + (nextIndex + 1) + "/" + (imageList.size() - 1) + ")");
                                        // Percentage of all bytes (finished images plus this one's
                                        // bytes so far), e.g. 300000 of 1200000 bytes gives 25.
                                        progressDialog.setProgress((int) ((uploadedBytes + task.getCurrent()) * 1.0f / totalFileSize * 1.0f * 100));
                                    }

                                    @Override
                                    public void onUploadFailed(UploadTask task, FailReason reason) {
                                        // A failed upload stops the chain: no further image is
                                        // sent and nothing is published, and the dialog stays open
                                        // with the reason until the user touches outside it.
                                        progressDialog.setTitle("上传失败");
                                        progressDialog.setMessage(reason.getMessage());
                                        progressDialog.setCanceledOnTouchOutside(true);
                                    }

                                    @Override
                                    public void onUploadCancelled(UploadTask task) {

                                    }

                                    @Override
                                    public void onUploadComplete(UploadTask task) {
                                        //服务端 图片  以 #号  分割
                                        if (TextUtils.isEmpty(remoteImgAddrs)) {
                                            remoteImgAddrs += task.getResult().uri;
                                        } else {
                                            remoteImgAddrs += "#" + task.getResult().uri;
                                        }
                                        // Adds this file's final byte count so progress for the
                                        // next file continues from here.
                                        uploadedBytes += task.getCurrent();

                                        uploadImageAt(nextIndex + 1, service);
                                    }
                                });
                            } else {
                                uploadImageAt(nextIndex + 1, service);
                            }
                        } else {
                            uploadImageAt(nextIndex + 1, service);
                        }
                    }
                }

                @Override
                public void onSuccess() {
                    // The service is fetched only after init succeeds, and the chain starts at
                    // index 0.
                    MediaService mediaService = AlibabaSDK.getService(MediaService.class);
                    uploadImageAt(0, mediaService);
                }

                @Override
                public void onFailure(int i, String s) {
                    // If SDK init fails, nothing is uploaded or published; the dialog closes and
                    // the SDK's message is shown.
                    progressDialog.dismiss();
                    showToast(s);
                }
            });

        } else {
            // Without images the post goes out immediately; remoteImgAddrs was just reset to an
            // empty string.
            new PostService().publishImagePost(((EditText) findViewById(R.id.tapEditor)).getText().toString(), ""
                    , anonymousMode, remoteImgAddrs, new ApiClient.ResultCallback() {
                @Override
                public void onStart() {

                }

                @Override
                public void onSuccess(JSONObject jsonObjectBody) {
                    progressDialog.dismiss();
                    showToast(jsonObjectBody.containsKey("msg") ? jsonObjectBody.getString("msg") : "发帖成功");
                    finish();
                }

                @Override
                public void onError(String errorMsgStr) {
                    progressDialog.dismiss();
                    showToast(errorMsgStr);
                }
            });
        }

    }

    @Override
    protected void handleResponse(Object respObj) {
        super.handleResponse(respObj);
        //Json返回成功
        showToast("发帖成功");
        finish();
    }

    @Override
    public void onCropResult(@NonNull final Intent result) {
        Uri resultUri = UCrop.getOutput(result);
        if (resultUri != null) {
            ImgEntity entity = new ImgEntity(null);
            entity.localUrl = resultUri.getEncodedPath();
            imageAdapter.addImage(entity);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (imageAdapter != null && imageAdapter.images != null) {
            // The list is cast to a raw ArrayList to fit putParcelableArrayList; it is restored
            // into the adapter in onRestoreInstanceState.
            outState.putParcelableArrayList("picList", (ArrayList) imageAdapter.images);
        }
        outState.putString("remoteImgAddr",remoteImgAddrs);
        if (outputUri != null) {
            LogUtils.debug(outputUri == null ? "相机   onSaveInstanceState:  outputUri is null" : outputUri.getEncodedPath());
            outState.putParcelable("outputUri",outputUri);
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Replaces the adapter's list wholesale with the saved one, including its trailing "add"
        // slot, and restores the address string and any pending camera URI.
        super.onRestoreInstanceState(savedInstanceState);
        if (imageAdapter != null) {
            imageAdapter.setImages(savedInstanceState.getParcelableArrayList("picList"));
        }
        remoteImgAddrs = savedInstanceState.getString("remoteImgAddr");
        if (savedInstanceState.containsKey("outputUri")){
            LogUtils.debug(outputUri==null?"相机   onRestoreInstanceState:  outputUri is null":outputUri.getEncodedPath());
            outputUri=savedInstanceState.getParcelable("outputUri");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs the posting-requirement check every time the screen comes to the foreground; only a
        // failure has a visible effect, a toast.
        ProfileGuard.showRequirementDialogs(PostTopActivity.this, ProfileGuard.ACTION_POST, new ProfileGuard.ResultListener() {
            @Override
            public void onSuccess(String result) {

            }

            @Override
            public void onFailure(String error) {
                showToast(error);
            }
        });


    }

    /**
     * Loads the signed-in user from the local database and steers them toward what posting needs.
     * With no stored user, or if the lookup throws, it opens login in a cleared task. With no
     * phone it opens the phone screen and closes. A domestic number leads to the province picker
     * if no province is set, else a dialog that closes the screen when dismissed. A foreign number
     * leads to the school picker if no school is set.
     */
    private void checkPostPermission() {
        LogUtils.debug("发帖检查: ");
        User user = null;
        try {
            user = x.getDb(DbHelper.daoConfig).findById(User.class, App.UserSession.getUserId());
        } catch (Exception e) {

        }
        if (user != null) {
            LogUtils.debug("发帖检查: 1" + user.toString());
            if (TextUtils.isEmpty(user.getViewPhone())) {//如果手机号为空
                Toast.makeText(PostTopActivity.this, "只有国外手机注册用户能发TOP贴哦,快绑定您的国外手机号吧", Toast.LENGTH_SHORT).show();
                startActivity(new Intent(PostTopActivity.this, ModifyPhoneActivity.class));
                finish();
            } else {
                if (user.isInternal()) {//国内手机
                    if (TextUtils.isEmpty(user.getHomeProvince())) {
                        showProvincePicker();
                    } else {
                        final android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(PostTopActivity.this)
                                .setTitle("提示")
                                .setMessage("只有国外手机注册用户能发TOP贴哦,快修改为您的国外手机号吧")
                                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        finish();
                                    }
                                })
                                .show();
                        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
                        // A dim amount of 0.8 darkens the screen behind the dialog more strongly
                        // than the default.
                        layoutParams.dimAmount = 0.8f;
                        dialog.getWindow().setAttributes(layoutParams);
                    }
                } else {//国外手机号
                    if (TextUtils.isEmpty(user.getSchool())) {
                        showSchoolPicker();
                    }

                }
            }


        } else {
            LogUtils.debug("发帖检查: " + "user==null 需要重新登录");
            Intent intent = new Intent(PostTopActivity.this, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    private void showProvincePicker() {
        // Province names from resources; the tapped index selects the name sent to the server.
        final String[] provinces = getResources().getStringArray(R.array.provinces);
        new android.support.v7.app.AlertDialog.Builder(PostTopActivity.this)
                .setTitle("选择家乡")
                .setItems(provinces, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, final int which) {
                        // Saves the chosen province on the server. On success the returned user is
                        // written to the local database and the check reruns, so the next missing
                        // requirement is prompted; errors are ignored.
                        new AccountService2().updateUserInfo(getApplicationContext(), "homeProvince", provinces[which], new ApiClient.ResultCallback() {
                            @Override
                            public void onStart() {

                            }

                            @Override
                            public void onSuccess(JSONObject jsonObject) {
                                try {
                                    User user = JSON.parseObject(jsonObject.getJSONObject("data").toJSONString(), User.class);
                                    x.getDb(DbHelper.daoConfig).saveOrUpdate(user);//写入数据库
                                } catch (DbException e) {
                                    e.printStackTrace();
                                }
                                checkPostPermission();
                            }

                            @Override
                            public void onError(String errorMsgStr) {
                            }
                        });
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {

                    }
                })
                .show();
    }

    /**
     * Finds the user's schools by walking the config's "countrys" array to the entry whose id
     * equals the user's country id, then its "citys" to the user's city id. It offers those
     * "schools" by name. Picking one sends its id and name to the server, then stores the returned
     * user and reruns the posting check. If the user is not found or no country and city match, no
     * dialog appears.
     */
    private void showSchoolPicker() {
        User user = null;
        JSONObject config = null;
        try {
            user = x.getDb(DbHelper.daoConfig).findById(User.class, App.UserSession.getUserId());
        } catch (DbException e) {
            e.printStackTrace();
        }
        try {
            config = ConfigLoader.readConfig();
        } catch (Exception e) {
            e.printStackTrace();
        }
        LogUtils.debug(config.toJSONString());

        if (user != null) {
            JSONArray countryArray = config.getJSONArray("countrys");
            for (int i = 0; i < countryArray.size(); i++) {//循环菜单国家列表
                if (countryArray.getJSONObject(i).getIntValue("id") == user.getInCountryId()) {//找到所在国家Country
                    JSONArray cityArray = countryArray.getJSONObject(i).getJSONArray("citys");
                    for (int j = 0; j < cityArray.size(); j++) {//循环匹配城市
                        if (cityArray.getJSONObject(j).getIntValue("id") == user.getInCityId()) {
                            final JSONArray schools = cityArray.getJSONObject(j).getJSONArray("schools");
                            final String[] names = new String[schools.size()];
                            for (int k = 0; k < schools.size(); k++) {
                                names[k] = schools.getJSONObject(k).getString("schoolName");
                            }
                            new android.support.v7.app.AlertDialog.Builder(PostTopActivity.this)
                                    .setTitle("选择就读学校")
                                    .setItems(names, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            new AccountService2().updateSchool(getApplicationContext(), schools.getJSONObject(which).getString("id"), schools.getJSONObject(which).getString("schoolName"), new ApiClient.ResultCallback() {
                                                @Override
                                                public void onStart() {

                                                }

                                                @Override
                                                public void onSuccess(JSONObject jsonObject) {
                                                    try {
                                                        User user = JSON.parseObject(jsonObject.getJSONObject("data").toJSONString(), User.class);
                                                        x.getDb(DbHelper.daoConfig).saveOrUpdate(user);//写入数据库
                                                    } catch (DbException e) {
                                                        e.printStackTrace();
                                                    }
                                                    checkPostPermission();
                                                }

                                                @Override
                                                public void onError(String errorMsgStr) {
                                                }
                                            });
                                        }
                                    })

                                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {

                                        }
                                    })
                                    .show();
                            // Stops after the first matching city; the outer break likewise stops
                            // after the first matching country.
                            break;
                        }

                    }
                    break;
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the camera's answer holds a photo to add.
        if (requestCode == ImageHelper.REQUEST_TAKE_PHOTO && resultCode == RESULT_OK) ImageHelper.compressImage(outputUri, new ImageHelper.CompressCallback() {
            @Override
            public void onSuccess(File file) {
                ImgEntity entity = new ImgEntity(null);
                entity.localUrl = file.getAbsolutePath();
                imageAdapter.addImage(entity);
                // Clearing the URI after use means a later recreation no longer saves a consumed
                // capture target.
                outputUri=null;
            }
            @Override
            public void onFailure()
            {
            }
        });


    }


    /**
     * Adapter whose list holds the chosen images followed by one entry with an empty localUrl that
     * acts as the "add" slot. Tapping that last slot opens the gallery/camera chooser.
     */
    class ImageAdapter extends RecyclerView.Adapter<ImageViewHolder> {

        /**
         * Replaced wholesale by setImages, so other code reading images must fetch it from the
         * adapter rather than keep the old reference.
         */
        public List<ImgEntity> images = new ArrayList<>();
        public View.OnClickListener itemClickListener;

        /**
         * Starts with only the "add" slot so an empty grid still offers a way to add a photo.
         */
        public ImageAdapter() {
            ImgEntity entity = new ImgEntity(null);

            images.add(entity);
        }

        public void setItemClickListener(View.OnClickListener clickListener) {
            itemClickListener = clickListener;
        }

        /**
         * Takes the given list as-is, without copying, and redraws the grid.
         */
        public void setImages(List<ImgEntity> imageList) {
            images = imageList;
            notifyDataSetChanged();
        }

        /**
         * Drops entries with an empty path, then appends the new image and a fresh "add" slot so
         * the slot stays last. Example: [slot] becomes [A, slot], then [A, B, slot].
         */
        public void addImage(ImgEntity entity) {
            for (int i = 0; i < images.size(); i++) {
                if (TextUtils.isEmpty(images.get(i).localUrl)) {
                    images.remove(i);
                }
            }
            images.add(entity);
            ImgEntity placeHolder = new ImgEntity(null);
            images.add(placeHolder);
            notifyDataSetChanged();
        }

        /**
         * The click handler reads the position from the view's tag, which bindImage sets on every
         * bind.
         */
        public ImageViewHolder createHolder(ViewGroup parent, int viewType) {
            View view = View.inflate(parent.getContext(), R.layout.layout_tap_img, null);
            ImageViewHolder holder = new ImageViewHolder(view);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onImageSlotClicked(Integer.valueOf(v.getTag().toString()), v.getContext());
                }
            });
            return holder;
        }

        public void bindImage(ImageViewHolder holder, int position) {
            LogUtils.debug("datas.size()-1  " + (images.size() - 1) + "   position:" + position);
            // An entry without a local path is the "add" slot and shows its resource drawable
            // stretched to fit; other entries load from the file path.
            if (TextUtils.isEmpty(images.get(position).localUrl)) {
                holder.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                Glide.with(holder.imageView.getContext()).load(Integer.valueOf(images.get(position).resId)).asBitmap().into(holder.imageView);
            } else {
                Glide.with(holder.imageView.getContext()).load(images.get(position).localUrl).asBitmap().into(holder.imageView);
            }
            // The position is stored as the tag so the click handler knows which cell was tapped.
            holder.itemView.setTag(position);
        }

        @Override
        public int getItemCount() {
            return images.size();
        }

        @Override
        public void onBindViewHolder(ImageViewHolder imageViewHolder, int position) {
            bindImage(imageViewHolder, position);
        }

        @Override
        public ImageViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return createHolder(viewGroup, i);
        }

        /**
         * Only a tap on the last position, the "add" slot, opens the chooser; taps on photos do
         * nothing. More than nine entries, e.g. nine photos plus the slot, shows the limit toast
         * instead.
         */
        public void onImageSlotClicked(int position, Context ctx) {
            if (images == null || images.size() > 9) {
                Toast.makeText(PostTopActivity.this, "最多只能传9张图", Toast.LENGTH_SHORT).show();
                return;
            }
            if (position==images.size()-1) {
                new android.support.v7.app.AlertDialog.Builder(ctx)
                        .setItems(new String[]{"图库", "相机"}, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Choice 0 opens the gallery picker and choice 1 starts the
                                // camera, keeping its target URI for onActivityResult.
                                switch (which) {
                                    case 0:
                                        openImagePicker();
                                        break;
                                    case 1:
                                        outputUri = ImageHelper.takePhoto(PostTopActivity.this);
                                        LogUtils.debug(outputUri==null?"相机:  outputUri is null":outputUri.getEncodedPath());
                                        break;
                                }
                            }
                        })
                        .show();
            }
        }
    }

    /**
     * Holds the cell's root view, which carries the position tag and click handler, and its tapImg
     * image view.
     */
    static class ImageViewHolder extends RecyclerView.ViewHolder {
        View itemView;
        ImageView imageView;

        public ImageViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            imageView = (ImageView) itemView.findViewById(R.id.tapImg);
        }
    }
}

/*
 * Lets the user write a post, attach up to nine pictures and publish it. A three-column grid shows
 * the chosen pictures and ends with an empty entry that opens a gallery or camera chooser. A bar
 * with a picture button and an anonymous toggle sits above the soft keyboard. Submitting first
 * passes the profile requirement check. submitPost then uploads each local picture in turn through
 * the media service and sends the text, the anonymous flag and the '#'-joined picture addresses to
 * the post service. The picture list, the address string and a pending camera uri are kept across
 * instance state saves.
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
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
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
import com.meltevia.taptip.domain.ImgEntity;
import com.meltevia.taptip.domain.User;
import com.meltevia.taptip.service.AccountService2;
import com.meltevia.taptip.service.ApiClient;
import com.meltevia.taptip.service.ConfigLoader;
import com.meltevia.taptip.service.PostService;
import com.meltevia.taptip.util.DbHelper;
import com.meltevia.taptip.util.KeyboardObserver;
import com.meltevia.taptip.util.LogUtils;
import com.meltevia.taptip.image.ImageHelper;
import com.meltevia.taptip.config.ProfileGuard;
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
 * Owns one draft post; the adapter's image list, remoteImageAddr and outputUri are the state the
 * upload, camera and restore paths share.
 */
public class PostTapActivity extends BaseActivity implements View.OnClickListener {


    @ViewInject(R.id.postTapRootView)
    private PercentRelativeLayout rootView;
    @ViewInject(R.id.tapImgEditor)
    RecyclerView imageRecycler;

    /**
     * Either 0 or 1, flipped by the anonymous button and sent unchanged with the post.
     */
    private int anonymousMode = 0;
    /**
     * Inflated once in onCreate and then added to or removed from rootView as the keyboard shows
     * or hides, so it has a parent only while the keyboard is up.
     */
    View bottomView = null;
    /**
     * 12% of the display width; it sets how far above the keyboard the bar sits and how far the
     * grid is pulled up.
     */
    int bottomOffset = 0;
    int screenHeight = 0;
    int statusBarHeight = 0;
    /**
     * '#'-joined addresses of the pictures uploaded so far; empty until the first upload
     * completes.
     */
    String remoteImageAddr = "";
    /**
     * Keeps the bar from being added twice when the keyboard listener reports visible more than
     * once, since adding a view that already has a parent throws.
     */
    boolean keyboardShown = false;
    private static final int REQUEST_CODE = 1;
    /**
     * The camera target set by the pick dialog; onActivityResult compresses the photo it points
     * to.
     */
    Uri outputUri;
    ImageAdapter imageAdapter;
    /**
     * Created anew for each submit and dismissed only when publishing ends or SDK init fails.
     */
    ProgressDialog progressDialog;

    @Override
    protected void onResume() {
        super.onResume();
        ProfileGuard.showRequirementDialogs(this, ProfileGuard.ACTION_HOMETOWN, new ProfileGuard.ResultListener() {
            @Override
            public void onSuccess(String message) {

            }

            @Override
            public void onFailure(String message) {
                showToast(message);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_tap);
        x.view().inject(this);
        // statusBarHeight is the real display height minus the bottom of the visible window frame.
        // For example, 1920 minus a frame bottom of 1776 gives 144. getRealMetrics is only called
        // from API 17, so below that dm keeps its zero height.
        Rect frame = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        DisplayMetrics dm = new DisplayMetrics();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        }
        getWindow().findViewById(Window.ID_ANDROID_CONTENT);
        statusBarHeight = dm.heightPixels - frame.bottom;



        // Three pictures per row. Each cell's position is kept in its tag by bindImage for the
        // click handler.
        imageRecycler.setLayoutManager(new GridLayoutManager(this, 3));
        imageAdapter = new ImageAdapter();
        imageAdapter.setClickListener(this);
        imageRecycler.setAdapter(imageAdapter);

        findViewById(R.id.btnSubmit).setOnClickListener(this);
        bottomView = View.inflate(this, R.layout.layout_tap_bottom, null);
        // Passes the last index, which is the chooser entry, so the pick dialog opens just as if
        // that grid cell had been tapped.
        bottomView.findViewById(R.id.bottomViewLeftImg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (imageAdapter != null) {
                    imageAdapter.showPickDialog(imageAdapter.images.size() - 1, v.getContext());
                }

            }
        });
        screenHeight = getWindowManager().getDefaultDisplay().getHeight();
        // For example, a 1080-pixel-wide display gives 129.
        bottomOffset = (int) (getWindowManager().getDefaultDisplay().getWidth() * 0.12f);
        bottomView.findViewById(R.id.btnNiMing).setOnClickListener(this);

        // Pulls the grid up by bottomOffset less 20 pixels, so with 129 the top margin becomes
        // -109.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) imageRecycler.getLayoutParams();
        params.topMargin = -bottomOffset + 20;
        imageRecycler.setLayoutParams(params);

        //监听软键盘事件，弹出底部按钮UI
        KeyboardObserver.observeKeyboard(this, new KeyboardObserver.KeyboardListener() {
            @Override
            public void onKeyboardChanged(int keyboardHeight, boolean visible) {
                if (visible) {
                    if (!keyboardShown) {
                        keyboardShown = true;
                        // The bar is placed by top margin, at the screen height less the keyboard
                        // and bar heights plus statusBarHeight. For example, 1920 - 700 - 129 + 0
                        // puts it at 1091.
                        rootView.addView(bottomView);
                        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) bottomView.getLayoutParams();
                        params.topMargin = screenHeight - keyboardHeight - bottomOffset + statusBarHeight;
                        bottomView.setLayoutParams(params);
                        Animation enterAnim = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_in);
                        bottomView.startAnimation(enterAnim);
                    }
                } else {
                    if (keyboardShown) {
                        keyboardShown = false;
                        // Removal happens first, so the fade-out starts on a view that is already
                        // detached.
                        rootView.removeView(bottomView);
                        Animation outAnim = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_out);
                        bottomView.startAnimation(outAnim);
                    }
                }
            }
        });

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnNiMing:
                // The check mark follows the new value: 1 shows it checked and 0 shows it
                // unchecked.
                anonymousMode = anonymousMode == 0 ? 1 : 0;
                if (anonymousMode == 0) {
                    ((CheckedTextView) view).setChecked(false);
                } else {
                    ((CheckedTextView) view).setChecked(true);
                }
                break;
            case R.id.btnSubmit:
                ProfileGuard.showRequirementDialogs(this, ProfileGuard.ACTION_HOMETOWN, new ProfileGuard.ResultListener() {
                    @Override
                    public void onSuccess(String message) {
                        submitPost();
                    }

                    @Override
                    public void onFailure(String message) {
                        showToast(message);
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * Reads the signed-in user from the local database and prompts for the next missing profile
     * field. That is the home province for internal users and the school for others, and it is
     * asked only once a phone is on file. A failed lookup leaves user null, so nothing is shown.
     * The update callbacks call this method again so each field is asked in turn.
     */
    private void checkProfileComplete() {
        User user = null;
        try {
            user = x.getDb(DbHelper.daoConfig).findById(User.class, App.UserSession.getUserId());
        } catch (Exception e) {
        }
        if (user != null) {
            if (!TextUtils.isEmpty(user.getViewPhone())) {
                if (user.isInternal()) {
                    if (TextUtils.isEmpty(user.getHomeProvince())) {
                        showProvinceDialog();
                    }
                } else {
                    if (TextUtils.isEmpty(user.getSchool())) {
                        showSchoolDialog();
                    }
                }
            }
        }
    }

    /**
     * Sum of the sizes of the existing picture files; it is the denominator of the upload
     * progress.
     */
    long totalFileSize = 0;
    /**
     * Bytes of the pictures whose upload has completed; each completed picture adds its bytes to
     * this.
     */
    long uploadedBytes = 0;

    private void submitPost() {
        // Text of one character or less is refused with a toast before any dialog or upload
        // starts.
        if (((EditText) findViewById(R.id.tapEditor)).getText().toString().length() <= 1) {
            showToast("帖子太短啦");
        } else {
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle("正在发帖中....请稍等");
            progressDialog.setMax(100);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
            // A new submit starts its totals and addresses afresh, after an earlier failed one.
            totalFileSize = 0;
            uploadedBytes = 0;
            remoteImageAddr = "";
            // More than one entry means at least one picture besides the chooser entry. Otherwise
            // the post is published at once with the empty address string.
            if (imageAdapter != null && imageAdapter.images != null && imageAdapter.images.size() > 1) {
                final List<ImgEntity> images = imageAdapter.images;
                // Only entries with a path to an existing file count, so the chooser entry adds
                // nothing to the total.
                for (int i = 0; i < images.size(); i++) {
                    if (!TextUtils.isEmpty(images.get(i).localUrl)) {
                        File file = new File(images.get(i).localUrl);
                        if (file.exists()) {
                            totalFileSize += file.length();
                        }
                    }
                }
                ((EditText) findViewById(R.id.tapEditor)).getText().toString();
                // The media service is used only after the SDK reports that init succeeded. An
                // init failure closes the dialog and shows the SDK's message.
                AlibabaSDK.asyncInit(getApplicationContext(), new InitResultCallback() {


                    @Override
                    public void onSuccess() {
                        MediaService mediaService = AlibabaSDK.getService(MediaService.class);
                        uploadNext(0, mediaService);// 媒体服务已准备就绪
                    }

                    @Override
                    public void onFailure(int code, String message) {
                        progressDialog.dismiss();
                        showToast(message);
                    }


                    // Uploads entry i and then calls itself with i + 1 from the completion
                    // callback, so pictures go up one at a time in list order. Their addresses are
                    // joined in that order. Entries without a path or file are skipped straight to
                    // the next index. When i reaches the list size, the post is published with the
                    // gathered addresses.
                    public void uploadNext(final int i, final MediaService mediaService) {
                        if (i == images.size()) {
                            //发帖
                            new PostService().publishPostFromContext(
                                    getApplicationContext(),
                                    ((EditText) findViewById(R.id.tapEditor)).getText().toString(),
                                    "", anonymousMode, remoteImageAddr, new ApiClient.ResultCallback() {
                                        @Override
                                        public void onStart() {

                                        }

                                        @Override
                                        public void onSuccess(JSONObject jsonObject) {
                                            progressDialog.dismiss();
                                            // The server's "msg" is shown if the reply has one,
                                            // otherwise a default success text; either way the
                                            // screen closes.
                                            showToast(jsonObject.containsKey("msg") ? jsonObject.getString("msg") : "发帖成功");
                                            finish();
                                        }

                                        @Override
                                        public void onError(String error) {
                                            progressDialog.dismiss();
                                            showToast(error);
                                        }
                                    });
                        } else {
                            // j is both the next index and the 1-based number in the title. With
                            // three pictures plus the chooser entry, the second upload reads 2/3.
                            final int j = i + 1;
                            // Each upload gets a random UUID alias under the /tap/ directory, so
                            // pictures with the same file name stay apart.
                            UploadOptions options = new UploadOptions.Builder()
                                    .aliases(UUID.randomUUID().toString())
                                    .dir("/tap/")
                                    .build();
                            if (!TextUtils.isEmpty(images.get(i).localUrl)) {
                                final File file = new File(images.get(i).localUrl);
                                if (file.exists()) {

                                    mediaService.upload(file, "taptip", options,
                                            new UploadListener() {
                                                @Override
                                                public void onUploading(UploadTask uploadTask) {
                                                    progressDialog.setTitle("正在上传图片(" + j + "/"+(images.size() - 1)+")");
                                                    // Progress is the bytes of the finished pictures plus this
                                                    // one's bytes so far, over total bytes, as a percent. For
                                                    // example, 512 KB of 2048 KB gives 25.
                                                    progressDialog.setProgress((int) ((((uploadedBytes + uploadTask.getCurrent()) * 1.0f) / totalFileSize * 1.0f) * 100));
                                                }

                                                @Override
                                                public void onUploadFailed(UploadTask uploadTask, FailReason failReason) {
                                                    progressDialog.setTitle("上传失败");
                                                    progressDialog.setMessage(failReason.getMessage());
                                                    progressDialog.setCanceledOnTouchOutside(true);
                                                }

                                                @Override
                                                public void onUploadComplete(UploadTask uploadTask) {
                                                    // The first address goes in without a separator, and
                                                    // each later one is prefixed with '#'. For example,
                                                    // "a" becomes "a#b".
                                                    if (TextUtils.isEmpty(remoteImageAddr)) {
                                                        remoteImageAddr += uploadTask.getResult().uri;
                                                    } else {
                                                        remoteImageAddr += ("#" + uploadTask.getResult().uri);
                                                    }
                                                    // Adds this file's bytes before the next upload
                                                    // starts, so the next picture's progress starts from
                                                    // the bytes already sent.
                                                    uploadedBytes += uploadTask.getCurrent();
                                                    uploadNext(j, mediaService);


                                                }

                                                @Override
                                                public void onUploadCancelled(UploadTask uploadTask) {

                                                }
                                            });
                                } else {
                                    uploadNext(j, mediaService);
                                }
                            } else {
                                uploadNext(j, mediaService);
                            }
                        }
                    }
                });
            } else {
                //发帖
                new PostService().publishPostFromContext(
                        getApplicationContext(),
                        ((EditText) findViewById(R.id.tapEditor)).getText().toString(),
                        "", anonymousMode, remoteImageAddr, new ApiClient.ResultCallback() {
                            @Override
                            public void onStart() {

                            }

                            @Override
                            public void onSuccess(JSONObject jsonObject) {
                                progressDialog.dismiss();
                                showToast(jsonObject.containsKey("msg") ? jsonObject.getString("msg") : "发帖成功");
                                finish();
                            }

                            @Override
                            public void onError(String error) {
                                progressDialog.dismiss();
                                showToast(error);
                            }
                        });
            }
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On success the compressed file is added as a new picture, and outputUri is cleared so a
        // later result cannot reuse the same photo. Only the camera's answer holds one.
        if (requestCode == ImageHelper.REQUEST_TAKE_PHOTO && resultCode == RESULT_OK) ImageHelper.compressImage(outputUri, new ImageHelper.CompressCallback() {
            @Override
            public void onSuccess(File file) {
                ImgEntity img = new ImgEntity(null);
                img.localUrl = file.getAbsolutePath();
                imageAdapter.addImage(img);
                outputUri = null;
            }

            @Override
            public void onFailure() {

            }
        });
    }

    @Override
    protected void handleResponse(Object response) {
        super.handleResponse(response);
        showToast("发帖成功");
        finish();
    }

    @Override
    public void onCropResult(@NonNull Intent result) {
        final Uri resultUri = UCrop.getOutput(result);
        if (resultUri != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final ImgEntity img = new ImgEntity(null);
                    img.localUrl = ImageHelper.compressImageFile(resultUri.getEncodedPath()).getAbsolutePath();
                    getWindow().getDecorView().post(new Runnable() {
                        @Override
                        public void run() {
                            imageAdapter.addImage(img);
                        }
                    });
                }
            }).start();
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
            // The cast holds because the list is either the adapter's own ArrayList or the
            // ArrayList restored from a bundle.
            outState.putParcelableArrayList("picList", (ArrayList<? extends Parcelable>) imageAdapter.images);
        }
        outState.putString("remoteImgAddr", remoteImageAddr);
        if (outputUri != null) {
            LogUtils.debug(outputUri == null ? "相机   onSaveInstanceState:  outputUri is null" : outputUri.getEncodedPath());
            outState.putParcelable("outputUri", outputUri);
        }
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (imageAdapter != null) {
            imageAdapter.setImages(savedInstanceState.<ImgEntity>getParcelableArrayList("picList"));
        }
        remoteImageAddr = savedInstanceState.getString("remoteImgAddr");
        if (savedInstanceState.containsKey("outputUri")) {
            LogUtils.debug(outputUri == null ? "相机   onRestoreInstanceState:  outputUri is null" : outputUri.getEncodedPath());

            outputUri = ((Uri) savedInstanceState.getParcelable("outputUri"));
        }
    }

    /**
     * Drives the picture grid. Entries with a localUrl show that file, and the entry without one
     * is drawn from its resId and acts as the add button. addImage keeps that entry at the end.
     */
    class ImageAdapter extends RecyclerView.Adapter {
        public View.OnClickListener clickListener;
        public List<ImgEntity> images = new ArrayList<>();


        public ImageAdapter() {
            ImgEntity img = new ImgEntity(null);
            images.add(img);
        }

        public void setClickListener(View.OnClickListener clickListener) {
            this.clickListener = clickListener;
        }

        public void setImages(List<ImgEntity> imgs) {
            // Clears the current list and then switches to the given list, which the adapter uses
            // from then on.
            images.clear();
            images = imgs;
            this.notifyDataSetChanged();
        }

        /**
         * Drops entries without a path, which removes the old chooser entry, then appends the new
         * picture and a fresh chooser entry. For example, [a, chooser] becomes [a, b, chooser].
         */
        public void addImage(ImgEntity imgEntity) {
            for (int i = 0; i < images.size(); i++) {
                if (TextUtils.isEmpty(images.get(i).localUrl)) {
                    images.remove(i);
                }
            }
            images.add(imgEntity);
            images.add(new ImgEntity(null));
            this.notifyDataSetChanged();

        }

        @Override
        public int getItemCount() {
            return images.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return newViewHolder(parent, viewType);
        }

        public TapImageViewHolder newViewHolder(ViewGroup parent, int viewType) {
            View view = View.inflate(parent.getContext(), R.layout.layout_tap_img, null);
            TapImageViewHolder viewHolder = new TapImageViewHolder(view);
            // The position comes from the tag set in bindImage, because the holder is created
            // before its position is known.
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    showPickDialog(Integer.valueOf(view.getTag().toString()), view.getContext());
                }
            });
            return viewHolder;
        }

        /**
         * Only the last index opens the gallery or camera chooser; tapping a picture does nothing.
         * The size counts the chooser entry. A size of 9 means eight pictures, and adding one more
         * is still allowed. A size of 10 means nine pictures, and then any tap shows the
         * nine-picture limit toast.
         */
        public void showPickDialog(int index, final Context context) {
            if (images != null && images.size() <= 9) {
                if (index == images.size() - 1) {
                    new android.support.v7.app.AlertDialog.Builder(context)
                            .setItems(new String[]{"图库", "相机"}, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Item 0 opens the gallery. Item 1 starts the camera and keeps
                                    // its target uri for onActivityResult to compress.
                                    switch (which) {
                                        case 0:
                                            openImagePicker();
                                            break;
                                        case 1:
                                            outputUri = ImageHelper.takePhoto(PostTapActivity.this);
                                            LogUtils.debug(outputUri == null ? "相机:  outputUri is null" : outputUri.getEncodedPath());
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            })
                            .show();
                }
            } else {
                Toast.makeText(PostTapActivity.this, "最多只能传9张图", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindImage((TapImageViewHolder) holder, position);
        }

        public void bindImage(TapImageViewHolder holder, final int position) {
            LogUtils.debug("datas.size()-1  " + (images.size() - 1) + "   position:" + position);

            // An entry without a path loads its resource stretched to the cell. A picture loads
            // from its local file.
            if (TextUtils.isEmpty(images.get(position).localUrl)) {
                holder.tapImage.setScaleType(ImageView.ScaleType.FIT_XY);
                Glide.with(holder.tapImage.getContext())
                        .load(images.get(position).resId)
                        .asBitmap()
                        .into(holder.tapImage);
            } else {
                Glide.with(holder.tapImage.getContext())
                        .load(images.get(position).localUrl)
                        .asBitmap()
                        .into(holder.tapImage);
            }
            // Stores the adapter position so the click handler knows whether this is the chooser
            // entry.
            holder.itemView.setTag(position);
        }
    }

    /**
     * Holds the cell's picture view, looked up once per holder.
     */
    static class TapImageViewHolder extends RecyclerView.ViewHolder {
        public TapImageViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            tapImage = (ImageView) itemView.findViewById(R.id.tapImg);
        }

        View itemView;
        ImageView tapImage;
    }

    /**
     * Lists the provinces from resources and sends the chosen one as homeProvince. On success the
     * returned user data is saved locally, then checkProfileComplete runs again to ask for any
     * field still missing. Server errors are ignored and the dialog simply closes.
     */
    private void showProvinceDialog() {
        final String[] provinces = getResources().getStringArray(R.array.provinces);
        new android.support.v7.app.AlertDialog.Builder(this).setTitle("选择家乡")
                .setItems(provinces, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        new AccountService2().updateUserInfo(getApplicationContext(), "homeProvince", provinces[which], new ApiClient.ResultCallback() {
                            @Override
                            public void onStart() {

                            }

                            @Override
                            public void onSuccess(JSONObject jsonObject) {
                                try {
                                    User userInfo = JSON.parseObject(jsonObject.getJSONObject("data").toJSONString(), User.class);
                                    x.getDb(DbHelper.daoConfig).saveOrUpdate(userInfo);
                                } catch (DbException e) {
                                    e.printStackTrace();
                                }
                                checkProfileComplete();
                            }

                            @Override
                            public void onError(String error) {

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
     * Looks up the user's country and then city in the loaded config by id, and offers that city's
     * schools by name. The chosen school's id and name are sent to the server. The saved reply
     * then feeds checkProfileComplete again. If there is no stored user or no matching country or
     * city, no dialog is shown.
     */
    private void showSchoolDialog() {
        User user = null;
        JSONObject object = null;
        try {
            user = x.getDb(DbHelper.daoConfig).findById(User.class, App.UserSession.getUserId());
        } catch (DbException e) {
            e.printStackTrace();
        }
        try {
            object = ConfigLoader.readConfig();
        } catch (Exception e) {
            e.printStackTrace();
        }
        LogUtils.debug(object.toJSONString());

        if (user != null) {
            JSONArray countrys = object.getJSONArray("countrys");
            for (int i = 0; i < countrys.size(); i++) {
                if (countrys.getJSONObject(i).getIntValue("id") == user.getInCountryId()) {
                    JSONArray citys = countrys.getJSONObject(i).getJSONArray("citys");
                    for (int j = 0; j < citys.size(); j++) {
                        if (citys.getJSONObject(j).getIntValue("id") == user.getInCityId()) {
                            final JSONArray schools = citys.getJSONObject(j).getJSONArray("schools");
                            // The names are copied into an array in the same order as schools, so
                            // the dialog's index picks the matching school object.
                            String[] schoolNameArray = new String[schools.size()];
                            for (int k = 0; k < schools.size(); k++) {
                                schoolNameArray[k] = schools.getJSONObject(k).getString("schoolName");
                            }
                            new android.support.v7.app.AlertDialog.Builder(this).setTitle("选择就读学校")
                                    .setItems(schoolNameArray, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            new AccountService2().updateSchool(getApplicationContext(),
                                                    schools.getJSONObject(which).getString("id"),
                                                    schools.getJSONObject(which).getString("schoolName"),
                                                    new ApiClient.ResultCallback() {
                                                        @Override
                                                        public void onStart() {

                                                        }

                                                        @Override
                                                        public void onSuccess(JSONObject jsonObject) {
                                                            try {
                                                                User userInfo = JSON.parseObject(jsonObject.getJSONObject("data").toJSONString(), User.class);
                                                                x.getDb(DbHelper.daoConfig).saveOrUpdate(userInfo);
                                                            } catch (DbException e) {
                                                                e.printStackTrace();
                                                            }
                                                            checkProfileComplete();
                                                        }

                                                        @Override
                                                        public void onError(String error) {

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
                            // Stops at the first city whose id matches.
                            break;
                        }
                    }
                    // Stops at the first matching country, whether or not a city matched.
                    break;
                }
            }
        }
    }
}

/*
 * Builds the profile screen. It has a header with the current user's details, two tabbed pages
 * (DiscoverSubFragment and HotListFragment2), and buttons that open settings, the fans and
 * attention lists, and profile editing. Tapping the avatar offers two sources. The camera path
 * compresses the photo and sends it to uploadAvatar. The gallery path checks the read permission,
 * opens a picker, crops the chosen image and sends it to onCropResult. Both uploads init the SDK
 * media service, upload into the "/avatar/" directory, store the returned uri as the user's
 * "avatar" field and redraw the icon. The header is refilled from the local database on onStart
 * and whenever the page becomes visible.
 */
package com.meltevia.taptip.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.sdk.android.AlibabaSDK;
import com.alibaba.sdk.android.callback.InitResultCallback;
import com.alibaba.sdk.android.media.MediaService;
import com.alibaba.sdk.android.media.upload.UploadListener;
import com.alibaba.sdk.android.media.upload.UploadOptions;
import com.alibaba.sdk.android.media.upload.UploadTask;
import com.alibaba.sdk.android.media.utils.FailReason;
import com.bumptech.glide.Glide;
import com.meltevia.taptip.R;
import com.meltevia.taptip.activities.App;
import com.meltevia.taptip.activities.MyProfileActivity;
import com.meltevia.taptip.activities.SettingActivity;
import com.meltevia.taptip.domain.User;
import com.meltevia.taptip.service.AccountService2;
import com.meltevia.taptip.service.PostService;
import com.meltevia.taptip.util.ActivityNavigator;
import com.meltevia.taptip.util.CircleTransform;
import com.meltevia.taptip.util.DbHelper;
import com.meltevia.taptip.util.ImageUtils;
import com.meltevia.taptip.util.LogUtils;
import com.meltevia.taptip.v2.actvities.AttentionListActivity;
import com.meltevia.taptip.image.ImageHelper;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.xutils.ex.DbException;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class MeFragment extends BaseFragment implements View.OnClickListener {
    private int defaultType = 1;
    /**
     * Shared by both upload flows and onNetworkSuccess. A new dialog replaces it on each upload.
     */
    ProgressDialog progressDialog;
    /**
     * The two pages handed out by the pager adapter. getCount and titles assume exactly two
     * entries.
     */
    List<Fragment> fragments = new ArrayList<>();
    @ViewInject(R.id.mePager)
    ViewPager viewPager;
    /**
     * Holds the camera output uri set when a photo is requested, or the uri picked from the
     * gallery. It is cleared after an upload completes or fails.
     */
    Uri imageUri = null;
    /**
     * Path of the file to upload, read by the upload listener once the SDK has initialised.
     */
    private String imagePath;
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final  Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_me, container, false);
        x.view().inject(this, view);
        return view;
    }

    @Override
    protected void onMessage(Object message) {

    }

    @Override
    protected void onLoginRequired(Object message) {

    }

    @Override
    protected void onNetworkSuccess(Object result) {
      // Dismissal is deferred through runDelayed. The dialog is checked again inside the runnable
      // because it may have been dismissed or replaced in the meantime.
      if(progressDialog!=null&&progressDialog.isShowing()){
          runDelayed(new Runnable() {
              @Override
              public void run() {
                  if(progressDialog!=null&&progressDialog.isShowing()){
                      progressDialog.dismiss();
                  }
              }
          });
      }
    }

    @Override
    protected void onToastMessage(Object message) {

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getView().findViewById(R.id.layoutAttention).setOnClickListener(this);

        // Glide is bound to this fragment, so the background load follows the fragment's
        // lifecycle.
        Glide.with(this).load(R.drawable.my_bg).asBitmap().into((ImageView) getView().findViewById(R.id.backdrop));

        ViewGroup meHeader = (ViewGroup) getView().findViewById(R.id.meHeader);
        ViewGroup.LayoutParams lp = meHeader.getLayoutParams();
        // The header is 30% of the display height; for example, a 1920 px tall display gives a 576
        // px header.
        lp.height = (int) (0.3f * getActivity().getWindowManager().getDefaultDisplay().getHeight());
        meHeader.setLayoutParams(lp);

        final TabLayout tabLayout = (TabLayout) view.findViewById(R.id.meTabs);
        // These titles feed both the tabs added by hand and getPageTitle. setupWithViewPager
        // rebuilds the tabs from the adapter's titles.
        final String[] titles = {"", ""};


        tabLayout.addTab(tabLayout.newTab().setText(titles[0]));
        tabLayout.addTab(tabLayout.newTab().setText(titles[1]));
        // A recreated view gets fresh pages; the adapter must not hand out ones already added.
        fragments.clear();
        fragments.add(new DiscoverSubFragment());
        fragments.add(new HotListFragment2());
        // Uses the child fragment manager, so the two pages are nested inside this fragment.
        viewPager.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }

            @Override
            public int getCount() {
                // Fixed at 2; it must match the sizes of fragments and titles, or getItem and
                // getPageTitle would go out of range.
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });
        tabLayout.setupWithViewPager(viewPager);

        view.findViewById(R.id.btnSetting).setOnClickListener(this);
        view.findViewById(R.id.meBtnEdit).setOnClickListener(this);
        view.findViewById(R.id.layoutFans).setOnClickListener(this);

        view.findViewById(R.id.userIcon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              new AlertDialog.Builder(getActivity()).setItems(new String[]{"",""}, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                      // Item 0 chooses the camera and keeps the uri returned by takePhoto for
                      // onActivityResult. Item 1 chooses the gallery, which first goes through the
                      // permission check.
                      switch (which){
                          case 0:
                              sourceType = 0;
                              imageUri = ImageHelper.takePhoto(getActivity());
                              break;
                          case 1:
                              sourceType = 1;
                              registerEventBus();
                              break;
                          default:
                              break;
                      }
                  }
              }).show();
            }
        });
    }
    private static final String TAG = "SampleActivity";
    /**
     * Request code passed to the gallery chooser.
     */
    private static final int REQUEST_PICK_IMAGE = 1;
    /**
     * Prefix of the crop output file name; a random UUID is appended to it in startCrop.
     */
    private static final String CROP_FILE_PREFIX = "SampleCropImage";
    /**
     * 0 means the camera path and 1 means the gallery path; onActivityResult branches on it.
     */
    int sourceType = 0;
    /**
     * Gallery step: 0 while waiting for the picked image, 1 while waiting for the crop result.
     */
    int pickStep = 0;


    //****************从相册选取地方
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtils.debug("pickFromGallery_requestCode: " + requestCode);
        LogUtils.debug("pickFromGallery_resultCode: " + resultCode);
        LogUtils.debug("pickFromGallery_data: " + data);
        // On the gallery path, only OK results count. In step 0, any OK result is taken as the
        // picked image. In step 1, only the crop request code is handled.
        if (sourceType == 1&&resultCode ==Activity.RESULT_OK){
            if (pickStep==0){
                imageUri = data.getData();
                if (imageUri != null) {
                    pickStep = 1;
                    // Moving to step 1 before starting the crop means the crop's own result is not
                    // mistaken for a new pick.
                    startCrop(imageUri);
                } else {
                    Toast.makeText(getActivity(), R.string.toast_cannot_retrieve_selected_image, Toast.LENGTH_SHORT)
                            .show();
                }
            } else if (requestCode == UCrop.REQUEST_CROP) {
                onCropResult(data);
            }
        } else if(sourceType ==0) {
            // The camera path compresses the photo first and uploads the compressed file. A failed
            // compression is silently dropped.
            if(imageUri !=null){
                ImageHelper.compressImage(imageUri, new ImageHelper.CompressCallback() {
                    @Override
                    public void onSuccess(File compressedFile) {
                       uploadAvatar(compressedFile);
                    }

                    @Override
                    public void onFailure() {

                    }
                });
            }
        }
    }


    private void registerEventBus() {
        // READ_EXTERNAL_STORAGE is checked only on API 16 and above. Without it, permission is
        // requested with code 101 and the picker is not opened in this call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN &&
                ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
            requestPermissionWithRationale(Manifest.permission.READ_EXTERNAL_STORAGE,
                    getString(R.string.permission_read_storage_rationale), 101);
        } else {
            // Resets to step 0 so the next OK result is read as the picked image.
            pickStep = 0;
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(Intent.createChooser(intent, getString(R.string.label_select_picture)), REQUEST_PICK_IMAGE);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btnSetting:
                ActivityNavigator.startActivityOptionalFinish(getActivity(),SettingActivity.class,false);
                break;
            case  R.id.layoutFans:
                // The fans list takes the user id from App.UserSession, while the attention list
                // below takes it from AccountService2.
                Intent intent = new Intent(getActivity(), AttentionListActivity.class);
                intent.putExtra("title","");
                intent.putExtra("userId", App.UserSession.getUserId());
                startActivity(intent);
                break;
            case R.id.layoutAttention:
                Intent attentionIntent = new Intent(getActivity(), AttentionListActivity.class);
                attentionIntent.putExtra("title","");
                attentionIntent.putExtra("userId", AccountService2.getUserId(getContext()));
                startActivity(attentionIntent);
                break;
            case R.id.meBtnEdit:
                Intent editIntent = new Intent(getActivity(), MyProfileActivity.class);
                editIntent.putExtra("", PostService.getUserId(getContext().getApplicationContext()));
                getActivity().startActivity(editIntent);
                break;
            default:
                break;
        }
    }



    private void startCrop(@NonNull Uri uri) {
        // The output name is the prefix plus a random UUID, so each crop writes a new file instead
        // of overwriting the last one.
        String destinationFileName = CROP_FILE_PREFIX;
        destinationFileName += UUID.randomUUID().toString();
        LogUtils.debug("Environment.getDataDirectory():  "+Environment.getExternalStorageDirectory());
        String path= Environment.getExternalStorageDirectory() + "/Android/data/com.meltevia.taptip/";
        File folder =new File( path);
        if(!folder.exists()){
            // The result of mkdirs is not checked. If the folder cannot be made, createNewFile
            // throws, the exception is caught below, and no crop starts.
            folder.mkdirs();
        }
        File localFile =new File(folder.getAbsolutePath()+"/"+destinationFileName);
        try {
            localFile.createNewFile();
            Uri destinationUri = Uri.fromFile(localFile);
            LogUtils.debug("本地图片地址: "+destinationUri);
            // The crop is saved as JPEG at quality 50, with the bitmap size capped at 500.
            UCrop.Options options = new UCrop.Options();
            options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
            options.setCompressionQuality(50);
            options. setMaxBitmapSize(500);
            // The crop is started from the activity, so its result arrives through the activity's
            // onActivityResult.
            UCrop.of(uri, destinationUri)
                    .withOptions(options)
                    .start(getActivity());
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onCropResult(@NonNull Intent result) {
        // A missing output uri means there is nothing to upload; the else branch only shows a
        // toast.
        final Uri resultUri = UCrop.getOutput(result);
        if (resultUri != null) {
            LogUtils.debug(resultUri.getEncodedPath()+"");

            // The encoded path of the crop output file becomes the file uploaded once the SDK is
            // ready.
            imagePath = resultUri.getEncodedPath();

            progressDialog = new ProgressDialog(getContext());
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setTitle("正在上传头像");
            // A maximum of 100 matches the percentage computed in onUploading.
            progressDialog.setMax(100);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.show();

                // The upload starts only after the SDK's asynchronous init succeeds; an init
                // failure shows its message and closes the dialog.
                AlibabaSDK.asyncInit(getContext().getApplicationContext(), new InitResultCallback() {
                    @Override
                    public void onSuccess() {
                        MediaService mediaService = AlibabaSDK.getService(MediaService.class);

                        UploadOptions options = new UploadOptions.Builder()
                                .aliases(UUID.randomUUID().toString()) //文件唯一标识
                                .dir("/avatar/") //指定上传到oss的目录
                                .build();
                        mediaService.upload(new File(imagePath), "taptip", options, new UploadListener() {


                            @Override
                            public void onUploading(UploadTask uploadTask) {
                                // The 1f makes the division floating point. For example, 250 of
                                // 1000 bytes gives 0.25 × 100 = 25; with integer division it would
                                // stay 0 until the upload finished.
                                progressDialog.setProgress((int)(uploadTask.getCurrent()*1f/uploadTask.getTotal()*100));
                            }

                            @Override
                            public void onUploadComplete(UploadTask uploadTask) {
                                progressDialog.setTitle("");
                                // The uploaded file's uri is stored as the user's "avatar" field
                                // before any view work. This happens even if the view is already
                                // gone.
                                AccountService2 accountService2 = new AccountService2();
                                accountService2.updateUserInfo(x.app(), "avatar",
                                        uploadTask.getResult().uri);

                                // The user may have left the screen while the upload ran.
                                if (getView() == null) {
                                    return;
                                }
                                // The dialog closes 500 ms after completion; the isShowing check
                                // skips a dialog that is already closed.
                                getView().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (progressDialog != null && progressDialog.isShowing()) {
                                            progressDialog.dismiss();
                                        }
                                        imageUri = null;

                                    }
                                }, 500);


                                // The icon is redrawn from the local cropped file with a circular
                                // transform, so the new avatar shows without downloading it again.
                                ImageView userIcon =(ImageView) getView().findViewById(R.id.userIcon);
                                Glide.with(getActivity()).load(resultUri)
                                        .asBitmap().transform(new CircleTransform(getActivity())).into(userIcon);

                            }

                            @Override
                            public void onUploadFailed(UploadTask uploadTask, FailReason failReason) {
                                LogUtils.debug(failReason.getMessage()+"\n"+failReason.getCode());
                                // On failure, the title and message show the reason and code, and
                                // the dialog can be closed by tapping outside.
                                progressDialog.setTitle(""+failReason.getMessage());
                                progressDialog.setMessage(failReason.getMessage()+"\n"+failReason.getCode());
                                progressDialog.setCanceledOnTouchOutside(true);

                                if (getView() == null) {
                                    return;
                                }
                                getView().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressDialog.dismiss();
                                        imageUri = null;
                                    }
                                }, 500);
                            }

                            @Override
                            public void onUploadCancelled(UploadTask uploadTask) {

                            }
                        });
                    }

                    @Override
                    public void onFailure(int code, String message) {
                        //初始化失败
                        progressDialog.setTitle(""+message);
                        if (getView() == null) {
                            return;
                        }
                        getView().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                            }
                        }, 500);
                    }
                });



        } else {
            Toast.makeText(getActivity(), R.string.toast_cannot_retrieve_cropped_image, Toast.LENGTH_SHORT).show();
        }
    }

    public void uploadAvatar(File compressedFile) {
        // A null or missing file shows a toast and returns before any dialog or upload starts.
        if(compressedFile==null || !compressedFile.exists()){
            Toast.makeText(getActivity(), R.string.toast_cannot_retrieve_cropped_image, Toast.LENGTH_SHORT).show();
            return;
        }

        imagePath = compressedFile.getAbsolutePath();

        progressDialog = new ProgressDialog(getContext());
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setTitle("正在上传头像");
        progressDialog.setMax(100);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.show();
        // Captured for the listener, so the icon is drawn from the same compressed file that was
        // uploaded.
        final File finalFile = compressedFile;


        AlibabaSDK.asyncInit(getContext().getApplicationContext(), new InitResultCallback() {
            @Override
            public void onSuccess() {
                MediaService mediaService = AlibabaSDK.getService(MediaService.class);

                UploadOptions options = new UploadOptions.Builder()
                        .aliases(UUID.randomUUID().toString()) //文件唯一标识
                        .dir("/avatar/") //指定上传到oss的目录
                        .build();
                mediaService.upload(new File(imagePath), "taptip", options, new UploadListener() {


                    @Override
                    public void onUploading(UploadTask uploadTask) {
                        progressDialog.setProgress((int)(uploadTask.getCurrent()*1f/uploadTask.getTotal()*100));
                    }

                    @Override
                    public void onUploadComplete(UploadTask uploadTask) {
                        progressDialog.setTitle("");
                        AccountService2 accountService2 = new AccountService2();
                        accountService2.updateUserInfo(x.app(), "avatar",
                                uploadTask.getResult().uri);

                        if (getView() == null) {
                            return;
                        }
                        getView().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                                imageUri = null;

                            }
                        }, 500);

                        // Unlike the crop flow, the icon is loaded from the compressed file
                        // through ImageHelper.loadFileImage.
                        ImageView userIcon =(ImageView) getView().findViewById(R.id.userIcon);
                        ImageHelper.loadFileImage(finalFile, getActivity(), true, userIcon);

                    }

                    @Override
                    public void onUploadFailed(UploadTask uploadTask, FailReason failReason) {
                        LogUtils.debug(failReason.getMessage()+"\n"+failReason.getCode());
                        progressDialog.setTitle(""+failReason.getMessage());
                        progressDialog.setMessage(failReason.getMessage()+"\n"+failReason.getCode());
                        progressDialog.setCanceledOnTouchOutside(true);

                        if (getView() == null) {
                            return;
                        }
                        getView().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                                imageUri = null;
                            }
                        }, 500);
                    }

                    @Override
                    public void onUploadCancelled(UploadTask uploadTask) {

                    }
                });
            }

            @Override
            public void onFailure(int code, String message) {
                //初始化失败
                progressDialog.setTitle(""+message);
                if (getView() == null) {
                    return;
                }
                getView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                    }
                }, 500);
            }
        });
    }



    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if(isVisibleToUser){
            unregisterEventBus();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Also refills the header on every start, so changes made in other screens show on return.
        unregisterEventBus();
    }

    /**
     * Last user record read from the database by the header refresh.
     */
    private User currentUser;
    private void unregisterEventBus() {
        try {
            // Called from setUserVisibleHint as well, which can run before the view exists;
            // without a view there is nothing to fill.
            if(getView()==null)return;
            View view = getView();
            String currentUserId = PostService.getUserId(getActivity().getApplicationContext());
            // Looks up the current user by id in the local database. If there is no record, the
            // header is left untouched.
            currentUser = x.getDb(DbHelper.daoConfig).findById(User.class, currentUserId);
            if (currentUser != null) {
                // An empty avatar value falls back to the default icon.
                if (!TextUtils.isEmpty(currentUser.getAvatar())) {
                    ImageHelper.loadAvatar(currentUser.getAvatar(), getContext(),
                            (ImageView) getView().findViewById(R.id.userIcon));
                } else {
                    ImageUtils.loadImage(R.drawable.icon_anoy, getActivity(), (ImageView) getView().findViewById(R.id.userIcon));
                }
                ((TextView) view.findViewById(R.id.userName)).setText(currentUser.getNickName());
                ((TextView) view.findViewById(R.id.homeProvince)).setText(""+currentUser.getHomeProvinceStr());
                ((TextView) view.findViewById(R.id.school)).setText(""+currentUser.getInCity()+" "+currentUser.getSchoolStr());
                ((TextView) view.findViewById(R.id.attentionNums)).setText(""+currentUser.getFollows());
                ((TextView) view.findViewById(R.id.fansNums)).setText(""+currentUser.getFans());
                ((TextView) view.findViewById(R.id.jifen)).setText(""+currentUser.getIntegral());
            }
        } catch (DbException e) {
            // A database error is only logged; the header keeps what it showed before.
            e.printStackTrace();
        }
    }
}

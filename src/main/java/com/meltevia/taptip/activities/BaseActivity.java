/*
 * Base screen for the app's activities. It ties network results, session checks and an image
 * pick-and-crop flow to the activity lifecycle. The activity is registered with EventBus only
 * between onResume and onPause. Posted AppEvents arrive on a background thread and are dispatched
 * by status to overridable hooks. Network handles that subclasses add to pendingRequests are
 * cancelled in onStop. openImagePicker checks storage permission, then launches a chooser; the
 * picked URI goes to UCrop, and the crop result comes back through onActivityResult to
 * onCropResult.
 */
package com.meltevia.taptip.activities;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;

import android.app.AlertDialog;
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
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.meltevia.taptip.R;
import com.meltevia.taptip.session.SessionManager;
import com.meltevia.taptip.util.ActivityNavigator;
import com.meltevia.taptip.util.LogUtils;
import com.umeng.message.PushAgent;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.meltevia.taptip.events.AppEvent;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract  class BaseActivity extends AppCompatActivity {

    protected static final int REQUEST_STORAGE_PERMISSION = 101;
    /**
     * Lets onActivityResult tell the gallery pick apart from UCrop.REQUEST_CROP.
     */
    private static final int REQUEST_PICK_IMAGE = 1;
    /**
     * Prefix of each crop output file name; a random UUID is appended in startCrop.
     */
    private static final String CROP_TAG = "SampleCropImage";

    /**
     * Holds the most recently shown alert dialog.
     */
    private AlertDialog dialog;

    /**
     * Filled by subclasses, directly or through addPendingRequest. It is emptied only by
     * cancelPendingRequests.
     */
    protected List<org.xutils.common.Callback.Cancelable> pendingRequests = new ArrayList<>();
    /**
     * When false, onStop leaves requests running and the list is not cleared.
     */
    protected boolean cancelOnStop = true;
    boolean sessionCheckEnabled = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PushAgent.getInstance(getApplication()).onAppStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume unless a subclass calls setSessionCheckEnabled(false) before that
        // point.
        if (sessionCheckEnabled){
            SessionManager.checkSession(this);
        }
        // Registering on every resume and unregistering on every pause means events reach the
        // activity only while it is in the foreground.
        registerEventBus();
    }

    public void setSessionCheckEnabled(boolean sessionCheckEnabled) {
        this.sessionCheckEnabled = sessionCheckEnabled;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    protected void registerEventBus(){
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }
    protected void unregisterEventBus(){
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterEventBus();
    }

    @Override
    protected void onStop() {
        super.onStop();
            cancelPendingRequests();
    }

    /**
     * Each cancel has its own try block, so one failing handle does not stop the others. Handles
     * already cancelled are skipped. The list is cleared only when cancelOnStop is true and the
     * list was not empty.
     */
    protected void cancelPendingRequests() {
        try{
            if (this.cancelOnStop && this.pendingRequests != null && this.pendingRequests.size() > 0)
            {

                for (org.xutils.common.Callback.Cancelable cancel : this.pendingRequests)
                {
                    if(cancel !=null) {
                        try {
                            if (!cancel.isCancelled()) {
                                cancel.cancel();
                                LogUtils.debug("关闭网络连接: " + null);
                            }
                        }catch (Exception ex) {
                            ex.printStackTrace();
                        }

                    }

                }
                this.pendingRequests.clear();
            }
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Takes every posted event type on the main thread and does nothing with it; subclasses may
     * override it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Object event){

    }

    /**
     * With ThreadMode.BACKGROUND this never runs on the main thread, so overridden hooks must post
     * any UI work, as showToast does. Statuses other than the four below, and non-AppEvent
     * objects, are ignored. Login-required events pass null to onUnauthorized.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEventBackgroundThread(Object event){
        if (event instanceof AppEvent) {
            AppEvent appEvent = (AppEvent) event;
            switch (appEvent.status) {
                case AppEvent.STATUS_NETWORK_SUCCESS: handleResponse(appEvent.result); break;
                case AppEvent.STATUS_MESSAGE: onRequestFailed(appEvent.message); break;
                case AppEvent.STATUS_TOAST: onRequestError(appEvent.message); break;
                case AppEvent.STATUS_LOGIN_REQUIRED: onUnauthorized(null); break;
            }
        }
    }

    protected void onRequestFailed(Object reason)
    {
        // A null reason throws a NullPointerException here.
        showToast(reason.toString());
    }

    protected void onUnauthorized(Object reason)
    {
        // Opens the login screen, passing true as the finish option to ActivityNavigator.
        ActivityNavigator.startActivityOptionalFinish(this, LoginActivity.class, true);
    }
    protected void handleResponse(Object response){

    }
    protected void onRequestError(Object ex)
    {
        showToast(ex.toString());
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    protected void showToast(final String message){
        // Posting to the decor view moves the toast onto the UI thread, so this may be called from
        // the background event handler.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BaseActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });

    }
    protected void addPendingRequest(final org.xutils.common.Callback.Cancelable callback){
        // Added on the caller's (main) thread, the one onStop cancels and clears the list on.
        pendingRequests.add(callback);
    }
    protected void requestPermissionWithRationale(final String permission, final String rationale, final int requestCode) {
        // If a rationale is due, the permission is requested only after the user taps OK; Cancel
        // does nothing. Otherwise the system prompt is shown right away.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            showAlertDialog(getString(R.string.permission_title_rationale), rationale,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(BaseActivity.this,
                                    new String[]{permission}, requestCode);
                        }
                    }, getString(R.string.label_ok), null, getString(R.string.label_cancel));
        } else {
            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
        }
    }
    protected void showAlertDialog(@Nullable String title, @Nullable String message,
                                   @Nullable DialogInterface.OnClickListener okListener, @NonNull String okLabel,
                                   @Nullable DialogInterface.OnClickListener cancelListener, @NonNull String cancelLabel) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(okLabel, okListener);
        builder.setNegativeButton(cancelLabel, cancelListener);
        dialog = builder.show();
    }

    protected void openImagePicker(){
        // On API 16 and later, without READ_EXTERNAL_STORAGE this call only requests the
        // permission and does not open the picker. The picker opens on a later call once the
        // permission is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN &&
                ActivityCompat.checkSelfPermission(BaseActivity.this, READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissionWithRationale(READ_EXTERNAL_STORAGE, getString(R.string.permission_read_storage_rationale),
                    REQUEST_STORAGE_PERMISSION);
        } else {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(Intent.createChooser(intent,
                    getString(R.string.label_select_picture)), REQUEST_PICK_IMAGE);
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        // Flow: the REQUEST_PICK_IMAGE result starts a crop, and the UCrop.REQUEST_CROP result
        // reaches onCropResult. Crop errors are checked separately below, whatever the request
        // code.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_PICK_IMAGE) {
                final Uri selectedUri = result.getData();
                if (selectedUri != null) {
                    startCrop(selectedUri);
                } else {
                    Toast.makeText(BaseActivity.this, R.string.toast_cannot_retrieve_selected_image, Toast.LENGTH_SHORT).show();
                }
            }
            else if (requestCode == UCrop.REQUEST_CROP) {
                onCropResult(result);
            }
        }
        if (resultCode == UCrop.RESULT_ERROR) {
            handleCropError(result);
        }

    }
    private void handleCropError(@NonNull final Intent result) {
        final Throwable cropError = UCrop.getError(result);
        if (cropError != null) {
            Toast.makeText(BaseActivity.this, cropError.getMessage(), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(BaseActivity.this, R.string.toast_unexpected_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Hook for subclasses that take the cropped image; it does nothing here.
     */
    public void onCropResult(@NonNull final Intent result)
    {

    }
    private void startCrop(@NonNull final Uri uri)
    {
        // Builds a unique name, e.g. "SampleCropImage" followed by a 36-character UUID, so
        // repeated crops don't overwrite each other.
        String destinationFileName = CROP_TAG;
        destinationFileName += UUID.randomUUID().toString();
        LogUtils.debug("Environment.getDataDirectory():  "+Environment.getExternalStorageDirectory());
        // Output goes under the app's folder in external storage. The folder is created if absent,
        // and the result of mkdirs is not checked.
        String uCropPath =   Environment.getExternalStorageDirectory()+"/Android/data/com.meltevia.taptip/";
        File file = new File(uCropPath);
        if (!file.exists())
        {
            file.mkdirs();
        }
        file = new File(file.getAbsolutePath()+"/"+destinationFileName);
        try {
            // If creating the file throws an IOException, the crop is never started and only the
            // stack trace is printed.
            file.createNewFile();

            Uri destinationUri = Uri.fromFile(file);

        UCrop.Options options = new UCrop.Options();
        // The crop is saved as JPEG at quality 50, with the bitmap capped at 500 by UCrop's
        // max-size option.
        options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
        options.setCompressionQuality(50);
        options.setMaxBitmapSize(500);
        UCrop.of(uri, destinationUri)
                .withOptions(options)
                .start(BaseActivity.this);
        }catch (IOException ex)
        {

            ex.printStackTrace();
        }

    }

    /**
     * Signature matches a layout onClick handler; it simply finishes the activity.
     */
    public void exit(View view)
    {
        finish();
    }

}

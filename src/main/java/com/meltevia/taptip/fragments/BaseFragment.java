/*
 * Base fragment that subscribes to the default EventBus when its view is created and routes
 * AppEvent posts, on a background thread, to overridable hooks: network success only when the
 * event tag equals this class's observer tag, plus message, toast and login-required cases. It
 * also holds a list of cancelable xUtils requests that onDestroy and releaseResources cancel, a
 * dialog that onStop dismisses, a permission request flow with an optional rationale dialog, and a
 * UCrop launcher writing JPEGs under external storage. releaseResources is the one place that
 * unregisters from the bus.
 */
package com.meltevia.taptip.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Toast;

import com.meltevia.taptip.R;
import com.meltevia.taptip.activities.LoginActivity;
import com.meltevia.taptip.events.AppEvent;
import com.meltevia.taptip.util.ActivityNavigator;
import com.meltevia.taptip.util.LogUtils;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.xutils.common.Callback;

public class BaseFragment extends Fragment {
    /**
     * 101 and 102 are the same values PermissionFragment defines.
     */
    protected static final int REQUEST_CODE_PERMISSION = 101;
    protected static final int REQUEST_CODE_IMAGE = 102;
    private static final String TAG = "SampleActivity";
    private static final int REQUEST_CROP = 1;
    private static final String CROP_FILE_PREFIX = "SampleCropImage";
    private String cropFileName;
    private int requestCode = REQUEST_CROP;
    /**
     * cancelRequests cancels what is here and then clears the list; nothing in this class adds to
     * it.
     */
    protected List<Callback.Cancelable> requests = new ArrayList<>();
    /**
     * When false, cancelRequests does nothing, so the requests keep running and the list keeps its
     * entries.
     */
    protected boolean cancelOnStop = true;
    /**
     * Set true in onViewCreated and never reset here, so it stays true after onDestroyView.
     */
    public boolean viewCreated = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void registerEventBus() {
        LogUtils.debug(getObserverTag() + " 注册事件监听器");
        // The isRegistered check lets onViewCreated run again for a recreated view without
        // EventBus rejecting a second registration of the same subscriber.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    private void unregisterEventBus() {
        LogUtils.debug(getObserverTag() + " 销毁事件监听器");
        // Unregisters only while registered, so a second releaseResources call makes no further
        // unregister call.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Requests are cancelled here, but the bus subscription is not dropped; that happens only
        // in releaseResources.
        cancelRequests();
    }

    /**
     * An Object parameter makes EventBus deliver every posted event here on the main thread; the
     * body is empty so subclasses can override it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Object event) {
    }

    /**
     * Final, so subclasses change behavior through the hooks rather than the dispatch. Status is
     * matched exactly, so a combined value such as 2 | 4 = 6 hits no case and is ignored, as are
     * posts that are not AppEvents.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public final void onEventBackgroundThread(Object event) {
        if (event instanceof AppEvent) {
            AppEvent ae = (AppEvent) event;
            switch (ae.status) {
                case AppEvent.STATUS_NETWORK_SUCCESS:
                    LogUtils.debug("network onSuccess eventTag: " + ae.tag + "   observerTag:" + getObserverTag());
                    // 判断是否是此请求的回调
                    if (getObserverTag().equals(ae.tag)) {
                        onNetworkSuccess(ae.result);
                    }
                    break;
                case AppEvent.STATUS_MESSAGE:
                    onMessage(ae.message);
                    break;
                case AppEvent.STATUS_TOAST:
                    onToastMessage(ae.message);
                    break;
                case AppEvent.STATUS_LOGIN_REQUIRED:
                    // Called on the background thread, always with a null result from this path.
                    onLoginRequired(null);
                    break;
            }
        }
    }

    /**
     * message.toString() throws on a null message, outside showToast's try block.
     */
    protected void onMessage(Object message) {
        showToast(message.toString());
    }

    protected void onLoginRequired(Object result) {
        ActivityNavigator.startActivityOptionalFinish(getActivity(), LoginActivity.class, true);
    }

    protected void onNetworkSuccess(Object result) {

    }

    protected void onToastMessage(Object message) {
        showToast(message.toString());
    }

    /**
     * Called by MainActivity when this fragment's tab is selected; does nothing by default.
     */
    public void onTabSelected() {
    }

    /**
     * Data hooks for subclasses; they do nothing by default.
     */
    protected void onDataLoaded(Object data) {
    }

    protected void onDataRefreshed(Object data) {
    }

    protected void onDataAppended(Object data) {
    }

    protected void onDataFailed(Object data) {
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Each new view marks the fragment as created and registers it on the bus.
        viewCreated = true;
        bindEvents();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume reports the fragment as visible, so a subclass overriding
        // setUserVisibleHint runs its visible branch here too.
        this.setUserVisibleHint(true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * The toast is posted to the view's queue so it is made on the main thread even when called
     * from onEventBackgroundThread. Without a view nothing is shown, and any exception is
     * swallowed.
     */
    protected void showToast(final String message) {
        try {
            if (getView() != null) {
                getView().post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity().getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } catch (Exception e) {
        }
    }

    protected void cancelRequests() {
        try {
            if (cancelOnStop) {
                if (requests != null && requests.size() > 0) {
                    // A failure on one request is printed and skipped, so the remaining ones are
                    // still cancelled before the list is cleared; a null or empty list does
                    // nothing.
                    for (Callback.Cancelable req : requests) {
                        if (req != null) {
                            try {
                                if (!req.isCancelled()) {
                                    req.cancel();
                                    LogUtils.debug("关闭网络连接: " + null);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    requests.clear();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Dismisses the last dialog from showAlertDialog so it is not left showing while the
        // fragment is stopped.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    protected void runDelayed(Runnable runnable) {
        // Runs the task 100 ms later on the view's queue; getView() must be non-null or this
        // throws.
        getView().postDelayed(runnable, 100);
    }

    protected void requestPermissionWithRationale(final String permission, final String rationale,
                                                  final int requestCode) {
        // The request goes through the activity, so the result reaches the activity's
        // onRequestPermissionsResult. When a rationale is due, the dialog's OK button makes the
        // request; Cancel has no listener and only closes the dialog.
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission)) {
            showAlertDialog(getString(R.string.permission_title_rationale), rationale,
                    new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(getActivity(), new String[]{permission},
                                    requestCode);
                        }
                    }, getString(R.string.label_ok), null, getString(R.string.label_cancel));
        } else {
            ActivityCompat.requestPermissions(getActivity(), new String[]{permission}, requestCode);
        }
    }

    /**
     * Only the most recent dialog is held, and onStop dismisses that one.
     */
    private AlertDialog dialog;

    protected void showAlertDialog(@Nullable String title, @Nullable String message,
                                   @Nullable android.content.DialogInterface.OnClickListener onPositiveButtonClickListener,
                                   @NonNull String positiveText,
                                   @Nullable android.content.DialogInterface.OnClickListener onNegativeButtonClickListener,
                                   @NonNull String negativeText) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(positiveText, onPositiveButtonClickListener);
        builder.setNegativeButton(negativeText, onNegativeButtonClickListener);
        // show() builds and displays in one call; keeping the returned dialog is what lets onStop
        // dismiss it.
        dialog = builder.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void startCrop(@NonNull Uri uri) {

        // A random UUID suffix gives each crop its own file, so one crop's output never overwrites
        // another's.
        String cropFileName = CROP_FILE_PREFIX + UUID.randomUUID().toString();
        LogUtils.debug("Environment.getDataDirectory():  " + Environment.getExternalStorageDirectory());
        // External storage root plus the app's Android/data folder; mkdirs creates any missing
        // parent folders.
        String dirPath = Environment.getExternalStorageDirectory() + "/Android/data/com.meltevia.taptip/";
        File dir = new File(dirPath);
        if(!dir.exists()){
            dir.mkdirs();
        }
        File cropfile = new File(dir.getAbsolutePath() + "/"+ cropFileName);
        try {
            // The empty target file is created first; an IOException here prints the trace and
            // skips the crop entirely.
            cropfile.createNewFile();
            Uri destinationUri = Uri.fromFile(cropfile);
            LogUtils.debug("本地图片地址: " + destinationUri);
            // Output is JPEG at quality 50, with the bitmap size capped at 500 through UCrop's
            // options.
            UCrop.Options options = new UCrop.Options();
            options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
            options.setCompressionQuality(50);
            options.setMaxBitmapSize(500);
            // Started with the activity, so the crop result comes back to the activity's
            // onActivityResult, not to this fragment.
            UCrop.of(uri, destinationUri)
                    .withOptions(options)
                    .start(getActivity());
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    private void handleCropError(@NonNull Intent data) {
        final Throwable cropError = UCrop.getError(data);
        // UCrop may return no error, in which case a generic unexpected-error toast is shown
        // instead of the error text.
        if (cropError != null) {
            Toast.makeText(getActivity(), cropError.getMessage(), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(getActivity(), R.string.toast_unexpected_error, Toast.LENGTH_SHORT).show();
        }
    }


    public void onCropResult(@NonNull Intent data) {
    }

    public void bindEvents() {
        registerEventBus();
    }

    /**
     * The counterpart to bindEvents: it drops the bus subscription and cancels pending requests.
     */
    public void releaseResources() {
        unregisterEventBus();
        cancelRequests();
    }

    /**
     * The class name with a "class " prefix, e.g. "class
     * com.meltevia.taptip.fragments.PagedListFragment". It is compared against AppEvent.tag.
     */
    public String getObserverTag(){
        return getClass().toString();
    }

    protected void navigateToLogin() {
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        // NEW_TASK with CLEAR_TASK empties the existing task, so login becomes the only activity
        // and back cannot return to this screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        getActivity().startActivity(intent);
    }
}

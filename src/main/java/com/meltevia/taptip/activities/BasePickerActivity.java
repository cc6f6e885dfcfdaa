/*
 * BaseActivity variant for picker screens: it turns off every network and event hook, so
 * responses, failures and login-required events are dropped without toasts or redirects. It shows
 * permission rationale prompts with the support-library AlertDialog, keeps that dialog in its own
 * field, and dismisses it in onStop so it does not outlive the visible screen.
 */
package com.meltevia.taptip.activities;

import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;

import com.meltevia.taptip.R;

public class BasePickerActivity extends BaseActivity {

    protected static final int REQUEST_CAMERA_PERMISSION = 101;
    protected static final int REQUEST_GALLERY_PERMISSION = 102;

    /**
     * Kept here because BaseActivity's dialog field is private and holds a different dialog type.
     */
    private AlertDialog pickerDialog;

    @Override
    protected void onStop() {
        super.onStop();
        if (pickerDialog != null && pickerDialog.isShowing()) {
            pickerDialog.dismiss();
        }
    }

    /**
     * Left empty so that failures and login-required events from the shared event dispatch cause
     * no toast or navigation on these screens.
     */
    @Override
    protected void onRequestFailed(Object reason) {
    }
    @Override
    protected void onUnauthorized(Object reason) {
    }
    @Override
    protected void handleResponse(Object response){

    }
    @Override
    protected void onRequestError(Object ex) {
    }
    @Override
    protected void requestPermissionWithRationale(final String permission, final String rationale, final int requestCode) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            showAlertDialog(getString(R.string.permission_title_rationale), rationale,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(BasePickerActivity.this,
                                    new String[]{permission}, requestCode);
                        }
                    }, getString(R.string.label_ok), null, getString(R.string.label_cancel));
        } else {
            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
        }
    }

    @Override
    protected void showAlertDialog(@Nullable String title, @Nullable String message,
                                   @Nullable DialogInterface.OnClickListener okListener, @NonNull String okLabel,
                                   @Nullable DialogInterface.OnClickListener cancelListener, @NonNull String cancelLabel) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(okLabel, okListener);
        builder.setNegativeButton(cancelLabel, cancelListener);
        pickerDialog = builder.show();
    }

}

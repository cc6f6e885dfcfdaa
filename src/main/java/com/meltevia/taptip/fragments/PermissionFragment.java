/*
 * Stand-alone permission helper with the same request flow as BaseFragment but without the event
 * bus, request list or crop handling. requestPermissionWithRationale asks for the permission
 * directly, unless Android reports that a rationale is due. In that case it first shows a dialog
 * from showAlertDialog, whose OK button makes the request and whose Cancel button only closes the
 * dialog. The request goes through the host activity, so results arrive at the activity's
 * onRequestPermissionsResult.
 */
package com.meltevia.taptip.fragments;

import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;

import com.meltevia.taptip.R;

public class PermissionFragment extends Fragment {
    /**
     * These are the same values BaseFragment defines, 101 and 102.
     */
    protected static final int REQUEST_CODE_PERMISSION = 101;
    protected static final int REQUEST_CODE_IMAGE = 102;
    protected void requestPermissionWithRationale(final String permission, final String rationale,
                                                  final int requestCode) {
        // The rationale check is true after the user has denied the permission before without
        // choosing not to be asked again.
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
     * Holds the dialog returned by the latest showAlertDialog call.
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
        // show() builds and displays the dialog in one step, and the returned dialog replaces any
        // earlier one in the field.
        dialog = builder.show();
    }
}

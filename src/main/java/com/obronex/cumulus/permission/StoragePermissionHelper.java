/*
 * Asks for the write-external-storage runtime permission when it is not yet granted. When the
 * platform says a rationale is due, it first shows an explanatory alert and issues the system
 * request only after that alert is dismissed. The public entry point checks the permission,
 * delegates the request, and then calls b_2.a with the same activity whether or not the permission
 * is held. Request code 1 is the value the activity's permission-result callback receives.
 */
package com.obronex.cumulus.permission;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.obronex.cumulus.app.firstuse.setup.flow.DialogUtils;
import com.obronex.dna.icon.R;

import io.tpa.tpalib.b_2;

public class StoragePermissionHelper {

    public static void requestStoragePermission(final Activity activity) {
        if (!hasStoragePermission(activity)) {
            requestWriteStoragePermission(activity);
        }
        b_2.a(activity);
    }

    private static void requestWriteStoragePermission(final Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // True when the user has denied the permission before without opting out of further
            // prompts; in that case the request waits for the dialog's dismiss listener instead of
            // running straight away.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogUtils.showAlert(activity,
                        activity.getString(R.string.tpa_permission_storage_header),
                        activity.getString(R.string.tpa_permission_storage_body),
                        new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                ActivityCompat.requestPermissions(activity,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        1 /*REQUEST_READ_STORAGE_WRITE_PERMISSION*/);
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        1 /*REQUEST_READ_STORAGE_WRITE_PERMISSION*/);
            }
        }
    }

    private static boolean hasStoragePermission(Activity activity) {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

}

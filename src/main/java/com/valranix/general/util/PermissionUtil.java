/*
 * Checks a set of runtime permissions and, when any are missing, asks the user only for those
 * under one request code.
 */
package com.valranix.general.util;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;

public class PermissionUtil {

    // The request code that the screens match in onRequestPermissionsResult.
    private static final int PERMISSION_REQUEST = 0x0A01;

    /**
     * True when every permission is granted; otherwise the missing ones are requested and the
     * result comes to the activity's onRequestPermissionsResult.
     */
    public static boolean checkPermissions(Activity activity, String[] permissions) {
        // Only the permissions that are not granted are collected, so a second call after a
        // partial grant asks only for the rest.
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) return true;
        // The request is asynchronous, and false tells the caller to wait for the result callback.
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), PERMISSION_REQUEST);
        return false;
    }
}

/*
 * Asks for call-log read and write access in one request with code 1. The layout argument is not
 * used, and the answer arrives in the activity's permission callback.
 */
package com.ixlevia.safestcallblockerpro;

import android.Manifest;
import android.app.Activity;
import android.support.v4.app.ActivityCompat;
import android.view.View;

/**
 * Runtime permission requests.
 */
public class PermissionUtil {
    private static final int REQUEST_CALL_LOG = 1;

    public static void requestCallLogPermissions(Activity activity, View layout) {
        ActivityCompat.requestPermissions(activity, new String[]{
                Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG}, REQUEST_CALL_LOG);
    }
}

/*
 * Compares phone numbers through PhoneNumberUtils, loosely through the public method and strictly
 * through a hidden one found by reflection. It also reads the newest call-log entry for the
 * selection screens. A failure to look up or run the strict compare is logged and returned as
 * false, so callers see a mismatch, not an exception.
 */
package com.ixlevia.safestcallblockerpro;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.provider.CallLog;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import java.lang.reflect.Method;

/**
 * Phone number comparison and call-log helpers.
 */
public class PhoneUtilsExt {

    public static boolean compareLoosely(String a, String b) {
        // Formatting characters such as dashes, spaces and brackets do not affect
        // PhoneNumberUtils.compare.
        return PhoneNumberUtils.compare(a, b);
    }

    /**
     * PhoneNumberUtils.compareStrictly is hidden, so it is looked up by name.
     */
    public static boolean compareStrictly(String a, String b, boolean acceptInvalidCCCPrefix) {
        try {
            // The method is looked up on every call. On a platform without it,
            // NoSuchMethodException is thrown, and the catch below turns that into false.
            Method compareStrictly = PhoneNumberUtils.class.getMethod("compareStrictly",
                    String.class, String.class, boolean.class);
            return (Boolean) compareStrictly.invoke(null, a, b, acceptInvalidCCCPrefix);
        } catch (Exception e) {
            Crashlytics.logException(e);
            return false;
        }
    }

    /**
     * The newest call-log entry, or null: without permission (which is then requested) or with
     * an empty call log (which is then told).
     */
    public static CallLogModel getLastCallNumber(Activity activity, View layout) {
        // Below Android M the permission is granted at install time, so the check is made only
        // from M on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && activity.checkSelfPermission(Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
            PermissionUtil.requestCallLogPermissions(activity, layout);
            return null;
        }
        CallLogModel result = null;
        // DEFAULT_SORT_ORDER is by date, newest first, so the first row is the latest call.
        Cursor cursor = activity.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null,
                CallLog.Calls.DEFAULT_SORT_ORDER);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = new CallLogModel(
                        cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NAME)),
                        cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER)),
                        cursor.getString(cursor.getColumnIndex(CallLog.Calls.DURATION)),
                        cursor.getString(cursor.getColumnIndex(CallLog.Calls.DATE)));
            }
            cursor.close();
        }
        if (result == null) {
            // The toast also shows when the query returns no cursor at all, not only when the log
            // has no rows.
            Toast.makeText(activity, activity.getString(R.string.call_log_empty), Toast.LENGTH_SHORT).show();
        }
        return result;
    }
}

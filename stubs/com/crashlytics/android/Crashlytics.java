// Stand-in for the Crashlytics crash-reporting service: reported exceptions go to the log.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    public static void logException(Throwable throwable) {
        Log.w("Crashlytics", "logException", throwable);
    }
}

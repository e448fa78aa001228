/*
 * Stand-in for Fabric Crashlytics (com.crashlytics.android, not served): no crash service here;
 * log lines, exceptions and key/value pairs go to the device log.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag == null ? TAG : tag, msg == null ? "null" : msg);
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, "non-fatal: " + throwable, throwable);
    }

    public static void setString(String key, String value) {
        Log.i(TAG, key + " = " + value);
    }
}

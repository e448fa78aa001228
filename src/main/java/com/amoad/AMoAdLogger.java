package com.amoad;

import android.util.Log;

/**
 * SDK の情報ログです。
 */
final class AMoAdLogger {

    private static final String TAG = "AMoAd";

    private static final AMoAdLogger sInstance = new AMoAdLogger();

    static AMoAdLogger getInstance() {
        return sInstance;
    }

    private AMoAdLogger() {
    }

    void i(String message) {
        Log.i(TAG, message);
    }

}

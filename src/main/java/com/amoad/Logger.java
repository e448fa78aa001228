package com.amoad;

import android.util.Log;

/**
 * SDK 内部の警告ログです。
 */
final class Logger {

    private Logger() {
    }

    static void w(String tag, Throwable t) {
        Log.w(tag, t);
    }

}

package com.amoad.common;

import android.content.Context;
import android.os.Handler;

/**
 * スレッドのユーティリティです。
 */
public final class Threads {

    private Threads() {
    }

    public static Thread start(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.start();
        return thread;
    }

    public static Thread startWithMinPriority(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
        return thread;
    }

    /** UI スレッドに投げます (UI スレッドからでも後で実行されます)。 */
    public static void startOnUiThread(Context context, Runnable runnable) {
        new Handler(context.getMainLooper()).post(runnable);
    }

}

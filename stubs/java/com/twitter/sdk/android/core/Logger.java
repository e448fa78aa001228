/*
 * Stand-in for Twitter Kit (not served): the logger interface the app routes the kit's logging
 * through (levels are android.util.Log's).
 */
package com.twitter.sdk.android.core;

public interface Logger {
    int getLogLevel();

    void setLogLevel(int logLevel);

    boolean isLoggable(String tag, int level);

    void d(String tag, String text, Throwable throwable);

    void v(String tag, String text, Throwable throwable);

    void i(String tag, String text, Throwable throwable);

    void w(String tag, String text, Throwable throwable);

    void e(String tag, String text, Throwable throwable);

    void d(String tag, String text);

    void v(String tag, String text);

    void i(String tag, String text);

    void w(String tag, String text);

    void e(String tag, String text);

    void log(int priority, String tag, String msg);

    void log(int priority, String tag, String msg, boolean forceLog);
}

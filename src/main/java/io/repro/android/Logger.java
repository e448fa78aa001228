/*
 * Keeps an in-memory list of JSON log lines beside android.util.Log output, together with report
 * and config objects, and writes them out as one gzip-compressed file. Each log method returns on
 * a null message, prints to android.util.Log when its level passes the threshold, and then appends
 * a line whether or not it printed. The lines, the assertion flag, report and config are guarded
 * by one lock. finishLogFile joins all of them with stats into a single JSON report, compresses it
 * into a temporary file in the cache directory and renames it to the final name. reset clears all
 * this state.
 */
package io.repro.android;

import android.os.SystemClock;
import android.util.Log;

import io.repro.android.util.JsonUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * android.util.Log への出力と、サーバーに送信するログファイルの作成を担うクラス。
 */
public final class Logger {

    /**
     * ログ保存先ディレクトリ。
     */
    private static final File logDir;

    static {
        // If the folder cannot be created only an error is printed; File.createTempFile then
        // throws IOException, createTempLogFile returns "" and finishLogFile skips the rename.
        logDir = new File(AppUtils.getApplication().getCacheDir(),
                "io.repro.android.log");
        if (!logDir.exists() && !logDir.mkdir()) {
            Log.e("Repro", "Failed to create log folder");
        }
    }

    /**
     * ログ行の時刻フォーマット。
     */
    private static final java.text.SimpleDateFormat timestampFormat;

    static {
        timestampFormat = new java.text.SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        // Timestamps are written in GMT, so they do not depend on the device time zone.
        // SimpleDateFormat is not thread-safe; it is used only from buildLogLine, which addLogLine
        // calls under lock.
        timestampFormat.setTimeZone(java.util.TimeZone.getTimeZone("gmt"));
    }

    /**
     * ログ出力の排他に使う lock。
     */
    private static final Object lock = new Object();

    /**
     * ログレベルのデフォルトは DEBUG とする。
     */
    private static int logLevel = android.util.Log.DEBUG;

    /**
     * ログサイズ上限（行）
     */
    private static final int MAX_LOG_LINES = 10000;

    /**
     * ログ行の配列。
     */
    private static JSONArray logLines = new JSONArray();

    /**
     * log objects. to create log file
     */
    private static JSONObject report;

    /**
     * config objects. to create log file
     */
    private static JSONObject config;

    /**
     * アサーションが記録されたかどうかのフラグ
     */
    private static boolean assertFailed = false;

    /**
     * ログの出力を抑えるようにする。
     */
    static void setLogLevel(int level) {
        // Levels at or below VERBOSE leave the current level unchanged. Verbose output then
        // depends only on ReproConfig.endpoints.isShowVerboseLog().
        if (level <= android.util.Log.VERBOSE) {
            // nothing to do
        } else {
            // A higher value raises the print threshold: with WARN, logDebug and logInfo skip
            // android.util.Log but still add lines to the file.
            logLevel = level;
        }
    }

    /**
     * ログの状態をクリアする。
     */
    static void reset() {
        // The four fields are reset together under one lock, so no writer sees a mix of old and
        // new state.
        synchronized (lock) {
            report = null;
            config = null;
            logLines = new JSONArray();
            assertFailed = false;
        }
    }

    /**
     * ログ本体を指定ファイル名に書き出す。
     */
    static void finishLogFile(String path, String fileId) {
        // The measured time includes waiting for the lock and is stored even when compression or
        // the rename fails.
        long beginTime = SystemClock.uptimeMillis();
        synchronized (lock) {
            // report is null if setUserProfile was not called since the last reset; the file then
            // holds only the keys added below.
            if (report == null) {
                report = new JSONObject();
            }

            try {
                // The suffix appears in both file_key and the file name once any assertion has
                // been logged since the last reset.
                String suffix = isAssertFailed() ? "_assert_failed" : "";
                report.put("file_key", fileId + suffix);
                report.put("bucket_path", buildBucketPath(fileId));
                report.put("logs", JsonUtils.copyArray(logLines));
                // With org.json, putting a null config removes the key, so config is absent until
                // setConfig has been called.
                report.put("config", config);
                report.put("stats", InternalStats.summarize());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // On IOException the path is empty; compression is still called with it, but the
            // rename and read-only steps are skipped.
            String gzipLogPath = createTempLogFile();
            AppUtils.compressToFile(report.toString(), gzipLogPath);

            String assertFailedStr = isAssertFailed() ? "_assert_failed" : "";
            if (!gzipLogPath.isEmpty()) {
                File temporaryLog = new File(gzipLogPath);
                // Example: path "/p", fileId "12_x" with an assertion gives
                // "/p/12_x_assert_failed.log.gz"; the temp suffix ".log.gz" makes the ".gz" test
                // pass.
                File logFile = new File(path
                        + "/"
                        + fileId
                        + assertFailedStr
                        + ".log"
                        + (gzipLogPath.endsWith(".gz") ? ".gz" : "")
                );

                // A failed rename is reported, but setReadOnly is still tried on the target name.
                if (!temporaryLog.renameTo(logFile)) {
                    Assertions.reportError("Failed to rename log file");
                }

                boolean success;
                // The read-only change is made under AppUtils.lock, a lock shared with code
                // outside this class.
                synchronized (AppUtils.lock) {
                    success = logFile.setReadOnly();
                }
                if (!success) {
                    // The lock is reentrant, so this warning is appended, but only after report
                    // was built: it goes into the next file, not this one.
                    logWarning("could not set " + logFile.getName() + "to read only");
                }
            }
        }
        long finishedTime = SystemClock.uptimeMillis();
        InternalStats.setLastLogWriteDuration(finishedTime - beginTime);
    }

    private static void addLogLine(String level, String message, Throwable error) {
        synchronized (lock) {
            // Example: at 10000 lines a call adds the "V" notice instead of its message, giving
            // 10001; every later call sees more than 10000 and is dropped until reset.
            if (logLines.length() > MAX_LOG_LINES) {
                // do nothing
            } else if (logLines.length() == MAX_LOG_LINES) {
                JSONObject v = buildLogLine("V", "Stop logging because " +
                        "the log on current session has reached the MAX_LOG_LINES of rows", error);
                logLines.put(v);
            } else {
                logLines.put(buildLogLine(level, message, error));
            }
        }
    }

    /**
     * ログファイルのバケットパスの取得
     * (例)
     * "v1/android/2017/08/29/app_id={app_id}/sdk_version={sdk_version}/"
     *
     * @return バケットパス
     */
    static String buildBucketPath(String fileId) {
        // Builds "v1/android/<date path>/app_id=<number>/sdk_version=<packed version>/" from the
        // parsers below.
        return "v1/android/"
                + getDatePath(fileId)
                + "/app_id="
                + getAppId(fileId)
                + "/sdk_version="
                + getSdkVersion(SdkInfo.SDK_VERSION)
                + "/";
    }


    static String getSdkVersion(String sdkVersionName) {
        int major
                = Integer.parseInt(AppUtils.matchFirstGroup("([0-9]+?)\\.", sdkVersionName));
        int minor
                = Integer.parseInt(AppUtils.matchFirstGroup("[0-9]+?\\.([0-9]+?)\\.", sdkVersionName));
        int patch
                = Integer.parseInt(AppUtils.matchFirstGroup("[0-9]+?\\.[0-9]+?\\.([0-9]+)", sdkVersionName));
        // Minor and patch are zero-padded to three digits: 3, 12 and 4 format as "3012004".
        return String.format("%d%03d%03d", major, minor, patch);
    }

    static int getAppId(String fileId) {
        // Anchored at the start: 1 to 9 digits and then an underscore, so the value always fits an
        // int; "123_abc" gives 123, and an empty match gives 0.
        String intStr = AppUtils.matchFirstGroup("\\A([0-9]{1,9})_", fileId);
        if (intStr.isEmpty()) {
            return 0;
        } else {
            return Integer.parseInt(intStr);
        }
    }

    /**
     * アサーション状態のログ設定をする。
     * ログレベルが VERBOSE 以下か、ReproConfig.endpoints.isShowVerboseLog() が true の場合のみ
     * android.util.Log に出力する。
     */
    public static void logAssertionWithError(String message, Throwable error) {
        if (message == null) {
            return;
        } else if (logLevel <= android.util.Log.VERBOSE || ReproConfig.endpoints.isShowVerboseLog()) {
            android.util.Log.v("Repro", message, error);
        }
        // The flag is set whatever the log level, but not for a null message, which returns first.
        setAssertFailed(true);
        addLogLine("A", message, error);
    }

    /**
     * Verbose log をエラーとともに記録する。
     * ログレベルが VERBOSE 以下か、ReproConfig.endpoints.isShowVerboseLog() が true の場合のみ
     * android.util.Log に出力する。
     */
    public static void logVerboseWithError(String message, Throwable error) {
        if (message == null) {
            return;
        } else if (logLevel <= android.util.Log.VERBOSE || ReproConfig.endpoints.isShowVerboseLog()) {
            android.util.Log.v("Repro", message, error);
        }
        addLogLine("V", message, error);
    }

    /**
     * error ログをエラーとともに記録する。
     */
    public static void logErrorWithError(String message, Throwable error) {
        if (message == null) {
            return;
        } else if (logLevel <= android.util.Log.ERROR) {
            android.util.Log.e("Repro", message, error);
        }
        addLogLine("E", message, error);
    }

    /**
     * warning ログをエラーとともに記録する。
     */
    public static void logWarningWithError(String message, Throwable error) {
        if (message == null) {
            return;
        } else if (logLevel <= android.util.Log.WARN) {
            android.util.Log.w("Repro", message, error);
        }
        addLogLine("W", message, error);
    }

    /**
     * アサーション状態のログ設定をする。
     * ログレベルが VERBOSE 以下か、ReproConfig.endpoints.isShowVerboseLog() が true の場合のみ
     * android.util.Log に出力する。
     */
    public static void logAssertion(String message) {
        if (message == null) {
            return;
        } else if (logLevel <= android.util.Log.VERBOSE || ReproConfig.endpoints.isShowVerboseLog()) {
            android.util.Log.v("Repro", message);
        }

        setAssertFailed(true);
        addLogLine("A", message, null);
    }

    /**
     * Verbose ログをアプリの設定に基づいて記録する。
     * ログレベルが VERBOSE 以下か、ReproConfig.endpoints.isShowVerboseLog() が true の場合のみ
     * android.util.Log に出力する。
     */
    public static void logVerbose(String message) {
        if (message == null) {
            return;
        } else if (logLevel <= android.util.Log.VERBOSE || ReproConfig.endpoints.isShowVerboseLog()) {
            android.util.Log.v("Repro", message);
        }

        addLogLine("V", message, null);
    }

    /**
     * Debug ログをアプリの設定に基づいて記録する。
     */
    public static void logDebug(String message) {
        if (message == null) {
            return;
        } else if (logLevel <= android.util.Log.DEBUG) {
            android.util.Log.d("Repro", message);
        }

        addLogLine("D", message, null);
    }

    /**
     * info ログをアプリの設定に基づいて記録する。
     */
    public static void logInfo(String message) {
        if (message == null) {
            return;
        } else if (logLevel <= android.util.Log.INFO) {
            android.util.Log.i("Repro", message);
        }

        addLogLine("I", message, null);
    }

    /**
     * warning ログをアプリの設定に基づいて記録する。
     */
    public static void logWarning(String message) {
        if (message == null) {
            return;
        } else if (logLevel <= android.util.Log.WARN) {
            android.util.Log.w("Repro", message);
        }
        addLogLine("W", message, null);
    }

    /**
     * error ログをアプリの設定に基づいて記録する。
     */
    public static void logError(String message) {
        if (message == null) {
            return;
        } else if (logLevel <= android.util.Log.ERROR) {
            android.util.Log.e("Repro", message);
        }
        addLogLine("E", message, null);
    }

    /**
     * config の設定。
     */
    static void setConfig(JSONObject config) {
        synchronized (lock) {
            // The whole config is replaced under the lock; finishLogFile writes the latest one.
            Logger.config = JsonUtils.copyObject(config);
        }
    }

    /**
     * user profile やイベントログの設定。
     */
    static void setUserProfile(JSONObject report) {
        synchronized (lock) {
            // Example: "user" {"k":{"type":"t","value":1}} becomes
            // [{"name":"k","type":"t","value":1}]; other top-level keys stay except view_event.
            Logger.report = JsonUtils.copyObject(report);

            JSONArray newUserArray = new JSONArray();
            try {

                // user profile json を「ログファイル用」のフォーマットに変形
                JSONObject objectOfUser = Logger.report.getJSONObject("user");

                Iterator<String> keys = objectOfUser.keys();

                while (keys.hasNext()) {
                    String key = keys.next();
                    // A missing "user" key or an entry without type or value throws JSONException
                    // and ends the loop; entries converted before that stay in the array.
                    JSONObject valueObject = objectOfUser.getJSONObject(key);

                    JSONObject formattedObject = new JSONObject();

                    formattedObject.put("name", key);
                    formattedObject.put("type", valueObject.get("type"));
                    formattedObject.put("value", valueObject.get("value"));

                    newUserArray.put(formattedObject);
                }
            } catch (JSONException e) {
                Assertions.reportError("user profile json was broken. user profile not saved properly");
            }

            try {
                // "user" is always replaced by the array, which may be empty or partial after an
                // error.
                Logger.report.put("user", newUserArray);
            } catch (JSONException e) {
                // profile was not saved properly.
                Assertions.reportError("user profile json was not saved successfully. user profile not saved properly");
            }

            // log file には view_event は収容しないので除去。
            Logger.report.remove("view_event");
        }
    }

    /**
     * ログファイルの日付のパスの取得
     * (例) "2017/08/29"
     *
     * @return 日付文字列
     */
    static String getDatePath(String fileId) {
        // The third underscore-separated field must start with 17 digits and be followed by '.',
        // '_' or the end; its first eight digits are taken as year, month and day.
        String intStr = AppUtils.matchFirstGroup("^[^_]*_[^_]*_([0-9]{8})[0-9]{9}(\\.|_|\\z)", fileId);

        if (intStr.isEmpty()) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
            format.setTimeZone(java.util.TimeZone.getTimeZone("gmt"));
            // Without a match the path is "invalid_date/" followed by the current GMT date as
            // yyyy/MM/dd.
            return "invalid_date/" + format.format(new Date());
        } else {
            String year = intStr.substring(0, 4);
            String month = intStr.substring(4, 6);
            String day = intStr.substring(6, 8);

            return String.format("%s/%s/%s", year, month, day);
        }
    }

    /**
     * log file 生成時に使用されるログ行の JSON オブジェクトを生成する。
     */
    private static JSONObject buildLogLine(String prefix, String message, Throwable error) {
        JSONObject line = new JSONObject();
        try {
            line.put("d", timestampFormat.format(new Date()));
            line.put("l", prefix);
            line.put("m", message);
            // "e" is added only with a non-null error and holds its full printed stack trace,
            // causes included.
            if (error != null) {

                StringWriter result = new StringWriter();
                PrintWriter printWriter = new PrintWriter(result);

                error.printStackTrace(printWriter);
                printWriter.flush();

                String stackTrace = result.toString();
                line.put("e", stackTrace);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return line;
    }

    private static String createTempLogFile() {
        try {
            // File.createTempFile requires a prefix of at least three characters; the random part
            // keeps concurrent temporary files apart.
            File file = File.createTempFile("___", ".log.gz", logDir);
            return file.getAbsolutePath();
        } catch (IOException e) {
            return "";
        }
    }

    private static boolean isAssertFailed() {
        // Reached under the lock from finishLogFile; Java locks are reentrant, so taking the lock
        // again here does not block.
        synchronized (lock) {
            return assertFailed;
        }
    }

    private static void setAssertFailed(boolean f) {
        synchronized (lock) {
            assertFailed = f;
        }
    }
}

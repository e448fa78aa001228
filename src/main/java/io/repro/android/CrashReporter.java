/*
 * Installs a default uncaught-exception handler that writes a JSON crash report file when a thread
 * whose name starts with "io.repro" dies, then passes the crash on to whatever handler was
 * installed before. Reports are built from static session state (app id, last active time, active
 * flag), which startSession and endSession update under the class lock. Writing does nothing until
 * startSession has run at least once, and endSession does not turn it off again. Each report is
 * saved as "<key>.crash" in a per-date directory, and Logger is then told to finish its log under
 * the same key. directoryFromFileName maps a saved file name back to an upload path of the form
 * crash_report/dt=yyyy-MM-dd/.
 */
package io.repro.android;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Crash reports are saved as files named like `<app_id>_<idfv>_<timestamp>.crash`, holding a JSON object
 * with the keys reason, type, tracked_at, app_id, production, os, os_version, sdk_version, idfv, device,
 * locale, thread_name, thread_description, stack_trace, file_key, log_started_at and is_session_active.
 */
class CrashReporter {

    /**
     * Crash reporting is enabled only after a session has started.
     */
    private static boolean enabled;
    /**
     * Stays null until install runs; once set, it is kept for the life of the class.
     */
    private static UncaughtHandler handler;
    /**
     * Shared with every report, read and written only inside synchronized static methods.
     */
    private static SessionState state = new SessionState();

    /** Returns the upload directory for a crash report file name, or null if the name is illegal. */
    static String directoryFromFileName(String fileName) {
        // The whole name must match: digits, an underscore, anything, an underscore, then exactly
        // 17 digits before ".crash", and those 17 digits become group 1.
        final Pattern p = Pattern.compile("\\d+_.*_(\\d{17})\\.crash");
        final Matcher m = p.matcher(fileName);
        if (m.matches()) {
            final String timestamp = m.group(1);
            if (timestamp != null) {
                final Date date = AppUtils.parseTimestamp(timestamp);
                if (date != null) {
                    // The day is formatted in GMT, so the directory does not depend on the
                    // device's time zone.
                    final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                    format.setTimeZone(TimeZone.getTimeZone("GMT"));
                    return String.format("crash_report/dt=%s/", format.format(date));
                }
            }
        }
        // Reached when the name does not match or the timestamp cannot be parsed.
        Assertions.reportError("illegal file name for crash report: " + fileName);
        return null;
    }

    static synchronized void install() {
        // The null check keeps repeated install calls from wrapping this handler around itself as
        // its own previous handler.
        if (handler == null) {
            handler = new UncaughtHandler(Thread.getDefaultUncaughtExceptionHandler());
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    /**
     * The defaults mean no session has started: appId -1, lastActiveAt null, not active.
     */
    static class SessionState {
        int appId = -1;
        Date lastActiveAt = null;
        boolean sessionActive = false;
    }

    static class CrashReport {

        String fileKey;
        JSONObject payload = new JSONObject();

        /**
         * If date or state is null, fileKey stays null and payload stays an empty object.
         */
        CrashReport(Date date, SessionState state, Thread thread, Throwable e) {
            fileKey = null;
            if (date == null || state == null) {
                Assertions.reportError("can not determine fileKey for Crash Report");
                return;
            }

            // A negative app id becomes an empty string, giving keys like
            // "_<deviceId>_<timestamp>".
            String appId = state.appId >= 0 ? String.valueOf(state.appId) : "";
            // The tracked time and the key both use the adjusted date, while writeCrashReport
            // names the directory from the unadjusted one.
            Date adjustedDate = Session.applyTimeOffset(date);
            Date adjustedLastActiveAt =
                    state.lastActiveAt != null ? Session.applyTimeOffset(state.lastActiveAt) : null;
            // The key joins app id, device id and the offset-adjusted timestamp with
            // underscores, matching the pattern read back by directoryFromFileName.
            this.fileKey = appId + "_" + DeviceId.getDeviceId() + "_" + AppUtils.formatDate(adjustedDate);

            // A failure here is only reported, so the payload may be partly filled while fileKey
            // is already set.
            try {
                // Throwable.toString gives the class name, plus the message when there is one.
                payload.put("reason", e == null ? "" : e.toString());

                String stackTrace = "";
                if (e != null) {
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    e.printStackTrace(pw);
                    stackTrace = sw.toString();
                    pw.close();
                }

                payload.put("type", "exception");
                payload.put("tracked_at", adjustedDate.getTime());
                payload.put("app_id", appId);
                payload.put("production", ReproConfig.isInstalledFromStore());
                payload.put("os", "android");
                payload.put("os_version", ReproConfig.osVersion);
                payload.put("sdk_version", SdkInfo.SDK_VERSION);
                payload.put("idfv", DeviceId.getDeviceId());
                payload.put("device", ReproConfig.deviceInfo);
                payload.put("locale", AppUtils.getLocaleString());
                payload.put("thread_name", thread == null ? "" : thread.getName());
                payload.put("thread_description", "");
                payload.put("stack_trace", stackTrace);
                payload.put("file_key", fileKey);
                // -1 marks that no session start or end has been recorded yet.
                payload.put("log_started_at", adjustedLastActiveAt == null ? -1 : adjustedLastActiveAt.getTime());
                payload.put("is_session_active", state.sessionActive);
            } catch (Throwable internalError) {
                Assertions.reportErrorWithCause("error when creating crash report", internalError);
            }
        }

    }

    private static class UncaughtHandler implements Thread.UncaughtExceptionHandler {

        UncaughtHandler(Thread.UncaughtExceptionHandler handler) {
            previousHandler = handler;
        }

        Thread.UncaughtExceptionHandler previousHandler = null;

        @Override
        public void uncaughtException(Thread thread, Throwable e) {
            // Crashes on every other thread are only forwarded and leave no report.
            if (thread.getName().startsWith("io.repro")) {
                writeCrashReport(thread, e);
            }
            // Forwarding comes after writing, so the report is on disk before the previous handler
            // runs.
            if (previousHandler != null) {
                previousHandler.uncaughtException(thread, e);
            }
        }

    }

    /**
     * Saves data for crash report as a file in the crash report directory.
     */
    @SuppressWarnings("WeakerAccess")
    static synchronized void writeCrashReport(Thread thread, Throwable throwable) {
        // Stays a no-op until startSession has set enabled.
        if (!enabled) return;
        final Date date = new Date();
        final File directory = new File(AppUtils.getCrashReportDir(), AppUtils.formatDate(date));

        try {
            CrashReport report = new CrashReport(date, state, thread, throwable);
            Logger.logDebug("created crash report with file key: " + report.fileKey);

            if (!directory.exists()) {
                if (!directory.mkdirs()) {
                    Logger.logInfo("Failed to create crash report directory");
                    return;
                }
            }

            // When CrashReport returns early, fileKey is null and the name becomes "null.crash".
            final File file = new File(directory, report.fileKey + ".crash");
            FileWriter writer = null;
            try {
                writer = new FileWriter(file);
                String json = report.payload.toString();
                writer.write(json);
            } catch (IOException e) {
                Logger.logErrorWithError("Failed to open file writer", e);
            } finally {
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException e) {
                        Logger.logErrorWithError("Failed to close file writer", e);
                    }
                }
            }

            Logger.finishLogFile(directory.getPath(), report.fileKey);
        } catch (Throwable e) {
            // If building or saving the report throws, the log is still renamed under a
            // "<appId>_CRASHED_<timestamp>" name so it can be tied to the crash.
            Logger.finishLogFile(directory.getPath(), String.valueOf(state.appId) + "_CRASHED_" + AppUtils.formatDate(date));
        }
    }

    /**
     * The Date is copied so that later changes to the caller's object do not alter the session
     * state.
     */
    static synchronized void startSession(Date date, int appId) {
        state.lastActiveAt = new Date(date.getTime());
        state.sessionActive = true;
        state.appId = appId;
        enabled = true;
    }

    static synchronized void endSession() {
        // appId and enabled are left as they are, so crashes after a session has ended are still
        // reported and carry is_session_active false.
        state.lastActiveAt = new Date();
        state.sessionActive = false;
    }

}

/*
 * Static helpers for an Android SDK: they read manifest meta-data and package details, find the
 * Application object, manage a private folder tree under the app's files dir, format and parse
 * compact GMT timestamps, and do small I/O jobs such as gzip writes and stream reads. Folder setup
 * runs in order: initBaseDir sets baseDir, then initSessionDir and initCrashReportDir create
 * subfolders under it. getSessionDir and getCrashReportDir rerun that chain when their field is
 * still null. Several lookups go through getApplication, guarded by applicationLock, and report an
 * error and return null or false when no Application is found. First-launch state is kept in a
 * private SharedPreferences file.
 */
package io.repro.android;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

final public class AppUtils {
    public static final Object lock = new Object();

    /**
     * Read and written only through the synchronized static setter and getter, so it shares the
     * class monitor with crashReportDir.
     */
    private static File sessionDir = null;

    private static File crashReportDir = null;

    private static Application application = null;

    /**
     * Name of the SDK's own folder, created directly under the app's getFilesDir().
     */
    private static String baseDirName = "io.repro.android";
    private static File baseDir = null;

    /**
     * Guards only the application field, separate from the class monitor that the directory
     * accessors use.
     */
    private static final Object applicationLock = new Object();

    /**
     * Boolean key in the "io.repro.tracking" preferences; it is absent or false until markLaunched
     * runs.
     */
    private static String haveLaunchedKey = "haveLaunched";

    /**
     * Falls back to defaultValue when the package lookup fails or there is no meta-data bundle.
     * Bundle.getInt also returns it when the key is missing or holds another type.
     */
    static int getMetaDataInt(Context context, String key, int defaultValue) {
        ApplicationInfo applicationInfo = queryApplicationInfo(context, PackageManager.GET_META_DATA);
        if (applicationInfo != null && applicationInfo.metaData != null) {
            return applicationInfo.metaData.getInt(key, defaultValue);
        } else {
            return defaultValue;
        }
    }

    public static int getResourceId(Context context, String resourcePath, String type) {
        // Resources.getIdentifier returns 0 when no resource of that name and type exists in the
        // app's package.
        return context.getResources().getIdentifier(resourcePath, type, context.getPackageName());
    }

    /**
     * Lazily cached. If the reflective lookup fails, the field stays null, so the next call tries
     * again instead of keeping the failure.
     */
    public static Application getApplication() {
        synchronized (applicationLock) {
            if (application == null) {
                // No application was set; obtain it from ActivityThread via reflection.
                try {
                    Class activityThreadClass = Class.forName("android.app.ActivityThread");
                    Method currentActivityThreadMethod = activityThreadClass.getMethod("currentActivityThread");
                    Object activityThreadObject = currentActivityThreadMethod.invoke(null);
                    Method getApplicationMethod = activityThreadClass.getMethod("getApplication");

                    AppUtils.application = (Application) getApplicationMethod.invoke(activityThreadObject);
                } catch (Throwable ex) {
                    Log.e("Repro", "failed to get Application object.");
                }
            }
            return application;
        }
    }

    /**
     * Turns NameNotFoundException into null, which the meta-data and SDK-version helpers read as
     * "use the default".
     */
    static ApplicationInfo queryApplicationInfo(Context context, int flag) {
        try {
            PackageManager packageManager = context.getPackageManager();
            return packageManager.getApplicationInfo(context.getPackageName(), flag);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    static String getInstallerPackageName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String name = packageManager.getInstallerPackageName(context.getPackageName());
        // The installer is null for apps not installed through a store, so it becomes an empty
        // string.
        if (name == null) {
            return "";
        } else {
            return name;
        }
    }

    static String readStream(InputStream inputStream) {
        if (inputStream == null) return "";
        StringBuffer sb = new StringBuffer();
        String line;
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
            // readLine drops line terminators, so lines are joined with no separator: "a\nb"
            // yields "ab". On IOException, the text read so far is returned.
            while ((line = in.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException ex) {
            Logger.logError(ex.getLocalizedMessage());
        }
        return sb.toString();
    }

    /**
     * Returns capture group 1 of the first match, or "" when nothing matches. For example,
     * "v(\\d+)" against "build v12x" gives "12". The expression must hold at least one group.
     */
    static String matchFirstGroup(String expression, String string) {
        Pattern pattern = Pattern.compile(expression);
        Matcher matcher = pattern.matcher(string);
        if (matcher.find()) {
            return matcher.group(1);
        } else {
            return "";
        }
    }

    public static String formatDate(Date date) {
        // For the epoch (new Date(0)) this gives "19700101000000000".
        return getDateFormat().format(date);
    }

    static Date parseDate(String date) {
        try {
            // Returns null for text that getDateFormat cannot parse. parseTimestamp does the same.
            return getDateFormat().parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    static void setApplication(Application application) {
        synchronized (applicationLock) {
            // Setting null makes the next getApplication fall back to the reflective lookup.
            AppUtils.application = application;
        }
    }

    static synchronized void setSessionDir(File dir) {
        AppUtils.sessionDir = dir;
    }

    static boolean getMetaDataBoolean(Context context, String key, boolean defaultValue) {
        ApplicationInfo applicationInfo = queryApplicationInfo(context, PackageManager.GET_META_DATA);
        if (applicationInfo != null && applicationInfo.metaData != null) {
            return applicationInfo.metaData.getBoolean(key, defaultValue);
        } else {
            return defaultValue;
        }
    }

    public static boolean objectsEqual(Object obj1, Object obj2) {
        // Two nulls count as equal; otherwise equals of the first argument decides.
        if (obj1 == null) return (obj2 == null);
        return obj1.equals(obj2);
    }

    static int getTargetSdkVersion(Context context) {
        ApplicationInfo applicationInfo = queryApplicationInfo(context, 0);
        if (applicationInfo == null) {
            // 0 signals that the package lookup failed.
            return 0;
        } else {
            return applicationInfo.targetSdkVersion;
        }
    }

    /**
     * Returns the raw meta-data bundle, or null when the Application or package info is missing or
     * the manifest declares no meta-data.
     */
    static Bundle getMetaData() {
        Application app = getApplication();
        if (app == null) {
            Assertions.reportError("app should not be null");
            return null;
        }
        try {
            ApplicationInfo appInfo = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
            return appInfo.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Bundle.getString with a default value exists from API 12 on, which is why the method is
     * annotated for that level.
     */
    @TargetApi(12)
    static String getMetaDataString(Context context, String key, String defaultValue) {
        ApplicationInfo applicationInfo = queryApplicationInfo(context, PackageManager.GET_META_DATA);
        if (applicationInfo != null && applicationInfo.metaData != null) {
            return applicationInfo.metaData.getString(key, defaultValue);
        } else {
            return defaultValue;
        }
    }

    public static Date parseTimestamp(String text) {
        try {
            return getDateFormat().parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    static JSONObject readJsonObject(InputStream inputStream) {
        try {
            // The "\\A" delimiter makes the Scanner return the whole input as one token, so the
            // loop normally runs once. Empty input leaves "", which JSONObject rejects. That
            // failure, a null stream or malformed JSON all end in the catch and return null.
            Scanner scanner = new Scanner(inputStream, "UTF-8").useDelimiter("\\A");
            StringBuffer sb = new StringBuffer();
            while (scanner.hasNext()) {
                sb.append(scanner.next());
            }
            scanner.close();
            return new JSONObject(sb.toString());
        } catch (Exception ex) {
            return null;
        }
    }

    static synchronized void setCrashReportDir(File dir) {
        AppUtils.crashReportDir = dir;
    }

    /**
     * Writes the UTF-8 bytes of source, gzip-compressed, to filePath in 1 KB chunks, replacing any
     * existing file. I/O errors are printed and not passed to the caller. Closing out in finally
     * writes the gzip trailer.
     */
    static void compressToFile(String source, String filePath) {
        byte[] buf = new byte[1024];
        ByteArrayInputStream in = new ByteArrayInputStream(source.getBytes(Charset.forName("UTF-8")));
        GZIPOutputStream out = null;
        try {
            out = new GZIPOutputStream(new FileOutputStream(filePath));
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            try {
                in.close();
                if (out != null) out.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * The format of the color string is "RRGGBBAA".
     */
    public static int parseColor(String c) {
        // Only the length is checked. Non-hex digits make parseInt throw NumberFormatException.
        // For example, "FF000080" gives r=255, g=0, b=0, a=128, which are reordered because
        // Color.argb takes alpha first.
        if (c.length() != 8) throw new NumberFormatException("The format of customization color should be 8 digits in hexadecimal.");

        int r = Integer.parseInt(c.substring(0, 2), 16);
        int g = Integer.parseInt(c.substring(2, 4), 16);
        int b = Integer.parseInt(c.substring(4, 6), 16);
        int a = Integer.parseInt(c.substring(6, 8), 16);

        return Color.argb(a, r, g, b);
    }

    /**
     * Returns null, after reporting, when no Application can be found.
     */
    static ApplicationInfo getApplicationInfo() {
        Application app = getApplication();
        if (app == null) {
            Assertions.reportError("app should not be null");
            return null;
        }
        return app.getApplicationInfo();
    }

    /**
     * Depth-first walk that returns only plain files, never directories. An empty folder, a
     * non-directory or an unreadable one (listFiles gives null) yields an empty list.
     */
    static List<File> listFilesRecursively(File dir) {
        File[] files = dir.listFiles();
        List<File> result = new ArrayList<File>();

        if (files == null || files.length == 0) {
            return result;
        }

        for (File file : files) {
            if (file.isDirectory()) {
                result.addAll(listFilesRecursively(file));
            } else {
                result.add(file);
            }
        }

        return result;
    }

    public static ExecutorService newNamedExecutor(String name) {
        // A single worker thread, so submitted tasks run one at a time in order.
        return Executors.newSingleThreadExecutor(new NamedThreadFactory(name));
    }

    private static class NamedThreadFactory implements ThreadFactory {
        final ThreadFactory defaultFactory;
        final String namePrefix;

        NamedThreadFactory(String namePrefix) {
            this.defaultFactory = Executors.defaultThreadFactory();
            this.namePrefix = namePrefix;
        }

        /**
         * The runnable handed in is the pool's worker loop. Wrapping it means an exception
         * escaping a task run via execute is reported here, not passed to the thread's
         * uncaught-exception handler.
         */
        public Thread newThread(final Runnable runnable) {
            Runnable r = new Runnable() {
                public void run() {
                    try {
                        runnable.run();
                    } catch(Throwable t) {
                        Assertions.reportErrorWithCause("uncaught exception in ExecutorService", t);
                    }
                }
            };
            Thread thread = defaultFactory.newThread(r);
            // With prefix "upload" and a default name such as "pool-1-thread-1", the thread
            // becomes "upload.pool-1-thread-1".
            thread.setName(namePrefix + "." + thread.getName());
            return thread;
        }
    }

    static void deleteRecursively(File fileOrDirectory) {
        if (fileOrDirectory == null) {
            Assertions.reportError("target file should not be null");
            return;
        }

        if (!fileOrDirectory.exists()) {
            Logger.logDebug("fileOrDirectory " + fileOrDirectory.getName() + " does not exist.");
            return;
        }

        // Children are removed first because File.delete fails on a non-empty directory.
        if (fileOrDirectory.isDirectory()) {
            File[] childFiles = fileOrDirectory.listFiles();
            if (childFiles != null) {
                for (File child : childFiles) {
                    deleteRecursively(child);
                }
            }
        }

        if (fileOrDirectory.delete()) {
            Logger.logDebug("Deleted: " + fileOrDirectory.getName());
        } else {
            // One retry before the failure is reported.
            if (!fileOrDirectory.delete()) {
                Assertions.reportError("Failed to delete: " + fileOrDirectory.getName());
            } else {
                Logger.logDebug("Deleted: " + fileOrDirectory.getName());
            }
        }
    }

    static boolean initBaseDir() {
        Application app = getApplication();
        if (app == null) {
            Assertions.reportError("app should not be null");
            return false;
        }

        // baseDir is assigned before mkdir, so after a failed mkdir it points at a missing folder,
        // and the init*Dir methods then skip their work.
        baseDir = new File(app.getFilesDir(), baseDirName);

        if (!baseDir.exists()) {
            if (!baseDir.mkdir()) {
                Logger.logError("Failed to create base directory");
                return false;
            }
        }

        return true;
    }

    static boolean initSessionDir() {
        // Needs initBaseDir to have set baseDir first. When baseDir is unset or does not exist the
        // session dir stays unset and true is still returned.
        if (baseDir != null && baseDir.exists()) {
            // Resolves to <filesDir>/io.repro.android/sessions. The field is set before mkdir, so
            // if mkdir fails, getSessionDir still returns this non-existent File and does not
            // retry.
            File sessionDir = new File(baseDir.toString(), "sessions");
            setSessionDir(sessionDir);
            if (!sessionDir.exists()) {
                if (!sessionDir.mkdir()) {
                    Logger.logError("Failed to create session directory");
                    return false;
                }
            }
        }
        return true;
    }

    static boolean initCrashReportDir() {
        // As in initSessionDir, an unset or missing baseDir leaves the crash report dir unset.
        if (baseDir != null && baseDir.exists()) {
            // Resolves to <filesDir>/io.repro.android/crash_reports. Like the session folder, it
            // is stored before mkdir is tried.
            File crashReportDir = new File(baseDir.toString(), "crash_reports");
            setCrashReportDir(crashReportDir);
            if (!crashReportDir.exists()) {
                if (!crashReportDir.mkdir()) {
                    Logger.logError("Failed to create crash report directory");
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Synchronized on the class so the lazy rebuild runs once across threads. The result can still
     * be null when no Application is available, because then baseDir is never set.
     */
    static synchronized File getSessionDir() {
        if (AppUtils.sessionDir == null) {
            Logger.logDebug("session dir doesn't exist for unknown reason. create it now to recover.");
            initBaseDir();
            initSessionDir();
        }
        return AppUtils.sessionDir;
    }

    static synchronized File getCrashReportDir() {
        if (AppUtils.crashReportDir == null) {
            Logger.logDebug("crash report dir doesn't exist for unknown reason. create it now to recover.");
            initBaseDir();
            initCrashReportDir();
        }
        return AppUtils.crashReportDir;
    }

    static boolean isNetworkConnected() {
        Application app = getApplication();

        if (app == null) {
            Assertions.reportError("app should not be null");
            return false;
        }

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm == null) {
            Assertions.reportError("cm should not be null");
            return false;
        }

        // A null active network means no connection, which is a normal case and is not reported.
        NetworkInfo info = cm.getActiveNetworkInfo();

        if (info == null) {
            return false;
        }

        return info.isConnected();
    }

    static Date getInstallDate() {

        Context context = getApplication();
        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logErrorWithError("Failed to get install Date. error: ", e);
            return null;
        }
        // firstInstallTime is in milliseconds since the epoch, as Date expects.
        return new Date(packageInfo.firstInstallTime);
    }

    static boolean isFirstLaunch() {
        SharedPreferences prefs = getApplication().getSharedPreferences(
                "io.repro.tracking",
                Context.MODE_PRIVATE);
        // True until markLaunched has stored the key.
        return !prefs.getBoolean(haveLaunchedKey, false);
    }

    static void markLaunched() {
        SharedPreferences prefs = getApplication().getSharedPreferences(
                "io.repro.tracking",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(haveLaunchedKey, true);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a later isFirstLaunch in the same process already sees false.
        editor.apply();
    }

    static boolean isRecentlyInstalled() {

        // 86,400,000 ms. Seven days is 604,800,000 ms, which still fits in an int.
        long day = 60 * 60 * 24 * 1000;

        Date installDate = getInstallDate();
        if (installDate == null) {
            Assertions.reportError("installDate should not be null");
            return false;
        }

        Date now = new Date();
        Date week_ago = new Date(System.currentTimeMillis() - 7 * day);

        // Both bounds are strict. An install 3 days ago gives true, one 8 days ago gives false,
        // and one exactly 7 days ago, or stamped later than now, gives false.
        return installDate.after(week_ago) && installDate.before(now);
    }

    static String getLocaleString() {
        Locale locale = Locale.getDefault();
        if (locale != null) {
            // Locale.toString gives forms such as "en_US".
            return locale.toString();
        } else {
            return "";
        }
    }

    /**
     * A new formatter on each call, because SimpleDateFormat is not thread-safe and these helpers
     * can run on any thread. Pattern and GMT zone make the round trip fixed-width and free of the
     * device's time zone.
     */
    private static SimpleDateFormat getDateFormat() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("gmt"));
        return dateFormat;
    }
}

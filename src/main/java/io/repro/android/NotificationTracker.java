/*
 * Handles three things about push notifications: fetching a push token from Firebase Instance ID,
 * keeping a persistent list of opened notification IDs, and checking whether the user allows
 * notifications. trackOpenedNotification checks its input and skips duplicates before
 * NotificationStore appends a record to the default SharedPreferences. getOpenedNotifications
 * turns the stored records into a JSONArray of push_notification_id and tracked_at objects, and
 * clearOpenedNotifications deletes them. The tracker's own methods lock on NotificationTracker,
 * and the store's methods lock on NotificationStore.
 */
package io.repro.android;

import android.annotation.SuppressLint;
import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NotificationTracker {

    /**
     * The listener is called only when the task succeeds with a non-null result; other outcomes
     * are logged and the listener is never called.
     */
    static void fetchPushToken(final TokenListener listener) {
        // Checking the class by name first means a missing Firebase dependency gives a warning
        // rather than a NoClassDefFoundError.
        if (!isFirebaseAvailable()) {
            Logger.logWarning("FirebaseInstanceId not found");
            return;
        }

        Task<InstanceIdResult> task;
        try {
            task = FirebaseInstanceId.getInstance().getInstanceId();
        } catch (NoSuchMethodError e) {
            Logger.logWarning("Method getInstanceId() not found. Using older versions of 'FirebaseInstanceId'?");
            return;
        }

        // The result arrives later through the Tasks API; fetchPushToken returns before the token
        // is known.
        task.addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(@NonNull Task<InstanceIdResult> task) {
                if (!task.isSuccessful()) {
                    Logger.logErrorWithError("getInstanceId failed", task.getException());
                    return;
                }

                InstanceIdResult result = task.getResult();
                if (result == null) {
                    Logger.logError("InstanceIdResult is null");
                    return;
                }

                String token = result.getToken();
                listener.onTokenReceived(token);
            }
        });
    }

    /**
     * Stores a list in flat preference keys: "<base>.count", then "<base>[i].id" and
     * "<base>[i].tracked_at" for each index i.
     */
    @SuppressLint("CommitPrefEdits")
    private static class NotificationStore {

        private final static String OPENED_NOTIFICATION_KEY_BASE = "io.repro.android.notification.OPENED_NOTIFICATION_KEY_BASE";
        private final static String TRACKED_AT_KEY_FORMAT = "%s[%d].tracked_at";
        private final static String ID_KEY_FORMAT = "%s[%d].id";

        static synchronized void addOpenedNotification(Context context, String value) {
            try {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = pref.edit();
                // The new record goes at the old count: with a count of 2, id and tracked_at are
                // written at index 2 and the count becomes 3.
                int arraySize = pref.getInt(countKey(), 0);
                editor.putInt(countKey(), ++arraySize);
                editor.putString(idKey(arraySize - 1), value);
                editor.putString(trackedAtKey(arraySize - 1), AppUtils.formatDate(new Date()));
                // commit writes synchronously; any exception is swallowed, so a failed write
                // leaves no record and no log line.
                editor.commit();
            } catch (Exception e) {
                // safely ignored
            }
        }

        /**
         * Scans every stored record; a null value or any exception gives false.
         */
        static synchronized boolean containsNotification(Context context, String value) {
            try {
                ArrayList<Map<String, String>> loadedNotifications =
                        loadOpenedNotifications(context);
                for (Map<String, String> notification : loadedNotifications) {
                    if (value.equals(notification.get("push_notification_id"))) {
                        return true;
                    }
                }
            } catch (Exception e) {
                // safely ignored
            }
            return false;
        }

        static synchronized ArrayList<Map<String, String>> loadOpenedNotifications(Context context) {
            ArrayList<Map<String, String>> recordsFromPref = new ArrayList<>();
            try {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                int arraySize = pref.getInt(countKey(), 0);
                for (int i = 0; i < arraySize; i++) {
                    final String id = pref.getString(idKey(i), "");
                    final String trackedAt = pref.getString(trackedAtKey(i), "");
                    // Indexes with an empty id or tracked_at are skipped, so the result can be
                    // shorter than the stored count.
                    if (id.isEmpty() || trackedAt.isEmpty()) {
                        continue;
                    }
                    recordsFromPref.add(new HashMap<String, String>() {{
                        put("push_notification_id", id);
                        put("tracked_at", trackedAt);
                    }});
                }
            } catch (Exception e) {
                // safely ignored
            }
            return recordsFromPref;
        }

        static synchronized void clearStore(Context context) {
            try {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = pref.edit();
                int arraySize = pref.getInt(countKey(), 0);
                // Removes indexes 0 to count - 1 and then the count key, all in one commit.
                for (int i = 0; i < arraySize; i++) {
                    editor.remove(idKey(i));
                    editor.remove(trackedAtKey(i));
                }
                editor.remove(countKey());
                editor.commit();
            } catch (Exception e) {
                // safely ignored
            }
        }

        private static String countKey() {
            // Locale.US keeps the digits in the keys ASCII whatever the device locale is.
            return String.format(Locale.US, "%s.count", OPENED_NOTIFICATION_KEY_BASE);
        }

        private static String trackedAtKey(int i) {
            return String.format(Locale.US, TRACKED_AT_KEY_FORMAT, OPENED_NOTIFICATION_KEY_BASE, i);
        }

        private static String idKey(int i) {
            return String.format(Locale.US, ID_KEY_FORMAT, OPENED_NOTIFICATION_KEY_BASE, i);
        }
    }

    public static synchronized void trackOpenedNotification(Context context, String notificationId) {
        // Null context is reported as an error, and a null or empty id as a warning; in both cases
        // nothing is stored.
        if (context == null) {
            Assertions.reportError("Failed to track notification: Context is null");
            return;
        }

        if (notificationId == null || notificationId.equals("")) {
            Logger.logWarning("Notification ID cannot be null or empty");
            return;
        }

        // Duplicates are ignored, so each id is kept once with the time it was first tracked.
        boolean alreadySaved = NotificationStore.containsNotification(context, notificationId);
        if (alreadySaved) {
            return;
        }

        NotificationStore.addOpenedNotification(context, notificationId);
    }

    static synchronized JSONArray getOpenedNotifications(Context context) {

        // If loading or conversion throws, the error is reported and the objects added so far are
        // returned, possibly none.
        JSONArray openedNotifications = new JSONArray();
        try {
            ArrayList<Map<String, String>> notifications =
                    NotificationStore.loadOpenedNotifications(context);
            for (Map<String, String> notification : notifications) {
                openedNotifications.put(new JSONObject(notification));
            }
        } catch(Exception e) {
            Assertions.reportErrorWithCause("Failed to get opened notifications ", e);
        }
        return openedNotifications;
    }

    static synchronized void clearOpenedNotifications(Context context) {
        NotificationStore.clearStore(context);
    }

    static boolean areNotificationsEnabled(Context context) {
        // API 18 and lower cannot be checked and count as enabled; 19 to 23 use reflection on
        // AppOpsManager; 24 and up ask NotificationManager.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // APIレベル18（4.3）以下の場合はチェック不可
            return true;

        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {

            // APIレベル19（4.4）以上23（6.0）の場合
            // 直接OSのAPIにアクセスして通知設定を確認
            AppOpsManager appOps =
                    (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            ApplicationInfo appInfo = context.getApplicationInfo();
            String pkg = context.getApplicationContext().getPackageName();
            int uid = appInfo.uid;
            Class appOpsClass;
            Boolean checkOp;
            try {
                appOpsClass = Class.forName("android.app.AppOpsManager");
                Method checkOpNoThrowMethod =
                        appOpsClass.getMethod(
                                "checkOpNoThrow", Integer.TYPE, Integer.TYPE, String.class
                        );
                Field opPostNotificationValue =
                        appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");
                // For a static field, the object passed to Field.get is ignored.
                int value = (Integer) opPostNotificationValue.get(Integer.class);
                Object mode = checkOpNoThrowMethod.invoke(appOps, value, uid, pkg);
                // A mode of 0 means AppOpsManager.MODE_ALLOWED; any failure in reflection counts
                // as enabled.
                checkOp = (Integer) mode == 0;
            } catch (Throwable e) {
                checkOp = true;
            }
            return checkOp;

        } else {
            // APIレベル24以上の場合
            NotificationManager mgr =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            return mgr.areNotificationsEnabled();
        }
    }

    private static boolean isFirebaseAvailable() {
        try {
            Class.forName("com.google.firebase.iid.FirebaseInstanceId");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Receives the token on the Firebase completion callback.
     */
    interface TokenListener {
        void onTokenReceived(String token);
    }
}

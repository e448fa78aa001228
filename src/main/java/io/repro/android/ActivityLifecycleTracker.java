/*
 * Relays Activity lifecycle callbacks from the Application into the SDK. Each callback first
 * rejects a null activity through Assertions.reportError, then logs the event with the activity's
 * local class name. Start, resume, pause and stop go to TaskManager first, and the matching
 * ActivityHooks method runs only when TaskManager returns true. Destroy dismisses the activity's
 * dialog right away and hands the recorder notification to the TaskExecutor.
 */
package io.repro.android;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;

import io.repro.android.recording.ActivityRecorder;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
final class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {

    static boolean isRegistered = false;

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // reportError logs the message and throws AssertionError when the soft-assertion crash
        // setting is on; otherwise the early return skips logging and all further handling. Every
        // callback below repeats this guard.
        if (activity == null) {
            Assertions.reportError("activity should not be null");
            return;
        }
        Logger.logDebug("Activity Created: " + activity.getLocalClassName());
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (activity == null) {
            Assertions.reportError("activity should not be null");
            return;
        }
        Logger.logDebug("Activity Started: " + activity.getLocalClassName());
        // ActivityHooks.onStart runs only when TaskManager.onActivityStart returns true, so
        // TaskManager's answer decides whether this start reaches the hooks. Resume, pause and
        // stop follow the same rule.
        if (TaskManager.onActivityStart(activity)) {
            ActivityHooks.onStart(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (activity == null) {
            Assertions.reportError("activity should not be null");
            return;
        }
        Logger.logDebug("Activity Resumed: " + activity.getLocalClassName());
        if (TaskManager.onActivityResume(activity)) {
            ActivityHooks.onResume(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (activity == null) {
            Assertions.reportError("activity should not be null");
            return;
        }
        Logger.logDebug("Activity Paused: " + activity.getLocalClassName());
        if (TaskManager.onActivityPause(activity)) {
            ActivityHooks.onPause(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (activity == null) {
            Assertions.reportError("activity should not be null");
            return;
        }
        Logger.logDebug("Activity Stopped: " + activity.getLocalClassName());
        if (TaskManager.onActivityStop(activity)) {
            ActivityHooks.onStop(activity);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        if (activity == null) {
            Assertions.reportError("activity should not be null");
            return;
        }
        Logger.logDebug("Activity SaveInstanceState: " + activity.getLocalClassName());
    }

    @Override
    public void onActivityDestroyed(final Activity activity) {
        if (activity == null) {
            Assertions.reportError("activity should not be null");
            return;
        }
        Logger.logDebug("Activity Destroyed: " + activity.getLocalClassName());
        // The dialog is dismissed synchronously, during the destroy callback. The recorder
        // notification is posted and runs later on the executor, after this callback has returned.
        ActivityRegistry.dismissDialog(activity);
        TaskExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                ActivityRecorder.onActivityDestroyed(activity);
            }
        });
    }
}

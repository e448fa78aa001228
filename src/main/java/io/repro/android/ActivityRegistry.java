/*
 * Shows a yes/no recording-permission dialog at most once at a time and stores the user's answer.
 * requestPermission answers from the stored choice, or posts to the main thread, where showDialog
 * builds the dialog on the resumed activity or on the next activity that resumes. The static
 * dialogShowing flag, under lock, blocks a second prompt from the request until a button, a cancel
 * or dismissDialog closes the dialog. Each of those clears the flag and both weak references.
 */
package io.repro.android;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

final class ActivityRegistry {

    /**
     * Guards only dialogShowing. dialogRef and activityRef are read and written without it.
     */
    private final static Object lock = new Object();
    private static boolean dialogShowing = false;
    /**
     * Both references are weak, so an open dialog does not keep its activity from being collected.
     * Every close path sets both back to null together.
     */
    private static WeakReference<AlertDialog> dialogRef = null;
    private static WeakReference<Activity> activityRef = null;

    private enum Permission {
        UNKNOWN, ALLOWED, DENIED
    }

    /**
     * Closes the dialog only when it belongs to the given activity; a call for any other activity,
     * or when no dialog is open, does nothing. No choice is saved, so the next request prompts
     * again.
     */
    static void dismissDialog(Activity activity) {
        AlertDialog dialog = getDialog();
        Activity dialogActivity = getDialogActivity();
        if (dialog != null &&
            dialogActivity != null && dialogActivity == activity) {

            setDialogShowing(false);
            dialogRef = null;
            activityRef = null;
            // The state is cleared before dismiss because dismiss does not run the cancel
            // listener, which would otherwise be the only other place that resets it.
            dialog.dismiss();
        }
    }

    private static void showPermissionDialog(final JSONObject options, final DialogCallback callback) {
        // Checked and set together on the caller's thread before posting, so two quick calls
        // cannot both queue a dialog.
        synchronized (lock) {
            if (isDialogShowing()) {
                Logger.logDebug("Confirmation dialog has been already shown");
                return;
            }
            setDialogShowing(true);
        }

        // The dialog is built and shown on the main looper, since UI objects must be created
        // there. The caller's thread may be any thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            @Override
            public void run() {
                final Activity activity = TaskManager.getResumedActivity();
                if (activity != null) {
                    showDialog(activity, options, callback);

                } else {
                    // no activity is resumed yet, so wait for the next one
                    AppUtils.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                        @Override
                        public void onActivityResumed(Activity resumedActivity) {
                            // Unregistering first makes this a one-shot listener: only the first
                            // activity that resumes gets the dialog.
                            AppUtils.getApplication().unregisterActivityLifecycleCallbacks(this);
                            showDialog(resumedActivity, options, callback);
                        }

                        // blank
                        @Override public void onActivityCreated(Activity created, Bundle savedInstanceState) {}
                        @Override public void onActivityPaused(Activity paused) {}
                        @Override public void onActivitySaveInstanceState(Activity saving, Bundle outState) {}
                        @Override public void onActivityStarted(Activity started) {}
                        @Override public void onActivityStopped(Activity stopped) {}
                        @Override public void onActivityDestroyed(Activity destroyed) {};
                    });
                }
            }
        });
    }

    /**
     * Uses a stored answer when one exists, with no UI. For example, a saved false calls onDenied
     * at once even when showPrompt is true. Only the UNKNOWN state can show a dialog, and its
     * no-prompt branch calls onAllowed without saving anything.
     */
    static void requestPermission(boolean showPrompt, JSONObject options, DialogCallback callback) {
        switch (loadPermission()) {
            case ALLOWED:
                callback.onAllowed();
                break;
            case DENIED:
                callback.onDenied();
                break;
            case UNKNOWN:
                if (showPrompt) {
                    showPermissionDialog(options, callback);
                } else {
                    // without a prompt, recording is allowed
                    callback.onAllowed();
                }
                break;
        }
    }

    private static boolean isDialogShowing() {
        synchronized (lock) {
            return dialogShowing;
        }
    }

    private static AlertDialog getDialog() {
        if (dialogRef == null) {
            return null;
        }
        return dialogRef.get();
    }

    /**
     * Builds a dialog with a title and message from options, defaulting each to an empty string,
     * and buttons labelled from options or "Yes" and "No". Each button clears the shared state,
     * saves the choice and then calls the callback.
     */
    private static void showDialog(final Activity activity, final JSONObject options, final DialogCallback callback) {

        AlertDialog dialog = new AlertDialog.Builder(activity).
                setTitle(options.optString("title", "")).
                setMessage(options.optString("message", "")).
                setPositiveButton(options.optString("accept_button_title", "Yes"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Logger.logInfo("The user allowed recording");
                        setDialogShowing(false);
                        dialogRef = null;
                        activityRef = null;
                        // The choice is saved before the callback runs, so a request made from
                        // inside the callback already finds ALLOWED.
                        savePermission(true);
                        callback.onAllowed();
                    }
                }).
                setNegativeButton(options.optString("cancel_button_title", "No"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Logger.logVerbose("The user disallowed recording");
                        setDialogShowing(false);
                        dialogRef = null;
                        activityRef = null;
                        savePermission(false);
                        callback.onDenied();
                    }
                }).
                setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The back key: as in dismissDialog, no choice is saved and the next
                        // request prompts again.
                        setDialogShowing(false);
                        dialogRef = null;
                        activityRef = null;
                    }
                }).
                setIcon(android.R.drawable.ic_dialog_alert).
                create();

        // Taps outside must not close the dialog. Only a button or the back key can.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // The references are stored after show, so dismissDialog can find this dialog only once it
        // is on screen.
        dialogRef = new WeakReference<>(dialog);
        activityRef = new WeakReference<>(activity);
    }

    private static Activity getDialogActivity() {
        if (activityRef == null) {
            return null;
        }
        return activityRef.get();
    }

    private static void setDialogShowing(boolean isShowing) {
        synchronized (lock) {
            dialogShowing = isShowing;
        }
    }

    @SuppressLint("CommitPrefEdits")
    private static void savePermission(boolean hasPermission) {
        SharedPreferences prefs = AppUtils.getApplication().getSharedPreferences("Repro", Context.MODE_PRIVATE);
        // commit writes synchronously, unlike apply, so the answer is stored before savePermission
        // returns. The lint suppression covers the unused return value of commit.
        prefs.edit().putBoolean("permission", hasPermission).commit();
    }

    private static Permission loadPermission() {
        SharedPreferences prefs = AppUtils.getApplication().getSharedPreferences("Repro", Context.MODE_PRIVATE);
        // The contains check separates a user who was never asked (UNKNOWN) from one who said no.
        // getBoolean alone would return false for both.
        if (prefs.contains("permission")) {
            return prefs.getBoolean("permission", false) ? Permission.ALLOWED : Permission.DENIED;
        }
        return Permission.UNKNOWN;
    }

    interface DialogCallback {
        void onAllowed();
        void onDenied();
    }
}

/*
 * Runs the SDK's session lifecycle as a state machine (INACTIVE, ACTIVATING, ACTIVE, STOPPING)
 * kept in static fields. activate loads the configuration and then queues startSession on the
 * executor, which creates the session directories, moves to ACTIVE and sets up recording, in-app
 * messages and first-launch tracking. endSession queues stopSession, which pauses recording and
 * flushes the session. Flushing archives the collected events, device data and user data as JSON
 * files named after the session start date, then resets the trackers for the next session. The
 * mutable flags are read and written through accessors that synchronize on LOCK, and every state
 * change goes through updateState so listeners see it.
 */
package io.repro.android;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import io.repro.android.message.InAppMessageManager;

final class Session {

    /**
     * Guards the mutable static fields below; updateState also copies the listener list while
     * holding it.
     */
    private static final Object LOCK = new Object();

    /**
     * Built from the configured user id when the class loads; setUserProfile can replace it, and
     * archiveSession copies it into each saved session.
     */
    private static UserProfile userProfile = new UserProfile(ReproConfig.getUserId());
    /**
     * Session start, recording start and stop, and end-of-session work are queued here instead of
     * running on the caller's thread.
     */
    private static ExecutorService executor = AppUtils.newNamedExecutor("io.repro.android.Session");

    /**
     * Starts INACTIVE; only updateState assigns it, so every change is logged and passed to the
     * listeners.
     */
    private static SessionState state = SessionState.INACTIVE;
    /**
     * Becomes true after the user allows recording; startSession uses it to resume recording in a
     * later session without asking again.
     */
    private static boolean recordingEnabled = false;
    /**
     * Remembers a recording request that has not been answered yet, so startSession can issue it
     * again once the session is ACTIVE.
     */
    private static boolean recordingRequested = false;
    /**
     * Also names the session directory, so resetting it in startSession changes getSessionDirPath
     * and getMovieEventsDir.
     */
    private static Date sessionStartDate = new Date();
    private static boolean sessionTrackingEnabled = true;

    private static final List<SessionListener> listeners = new ArrayList<>();

    /**
     * Runs the recorder start on the executor, so the caller returns before recording has begun.
     */
    private static void startRecording() {
        Logger.logDebug("start Recording");

        executor.execute(new Runnable() {
            @Override
            public void run() {
                SessionRecorder.getInstance().startRecording();
            }
        });
    }

    /**
     * Only pauses the recorder; its buffered data stays until saveSession clears the events.
     */
    private static void stopRecording() {
        Logger.logDebug("stop Recording");

        executor.execute(new Runnable() {
            @Override
            public void run() {
                SessionRecorder.getInstance().setPaused(true);
            }
        });
    }

    /**
     * The start date is set first because the directory paths come from it. If either mkdir fails,
     * the session returns to INACTIVE and nothing else runs. File.mkdir also returns false when
     * the directory already exists, so two starts that format to the same date string abandon the
     * second one.
     */
    private static void startSession() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                setSessionStartDate(new Date());
                if (!createSessionDir() || !createMovieDir()) {
                    Assertions.reportError("Failed to create session dir: " + getSessionDirPath());
                    updateState(SessionState.INACTIVE);
                    return;
                }
                Logger.logVerbose("Created session dir: " + getSessionDirPath());

                Logger.logDebug("Start new session");
                // The state must be ACTIVE before the recording checks, because
                // startRecordingIfAllowed and requestRecordingStart both return early in any other
                // state.
                updateState(SessionState.ACTIVE);
                CrashReporter.startSession(getSessionStartDate(), ReproConfig.recordingSettings.getAppId());

                // If recording was already allowed, it restarts directly; otherwise a pending
                // request from before the session existed is sent to the user again.
                if (isRecordingEnabled()) {
                    startRecordingIfAllowed();
                } else if (Session.isRecordingRequested()){
                    Session.requestRecordingStart();
                }

                // The manager gets its endpoint and messages before onSessionStarted.
                final InAppMessageManager inAppMessageManager = InAppMessageManager.getInstance(AppUtils.getApplication());
                inAppMessageManager.initialize();
                inAppMessageManager.setEndpoint(ReproConfig.endpoints.getInAppMessageUrl());
                inAppMessageManager.setMessages(ReproConfig.recordingSettings.getInAppMessages());
                // Replays the currently resumed activity, which resumed before the session existed,
                // so that an in-app message for it can show in the new session.
                if (isSessionTrackingEnabled()) {
                    ActivityHooks.showInAppMessage(TaskManager.getResumedActivity(), "");
                }
                inAppMessageManager.onSessionStarted();

                // markLaunched runs before tracking, so the first launch is counted once; it is
                // also marked when the install date is out of range and nothing is tracked.
                if (AppUtils.isFirstLaunch()) {
                    AppUtils.markLaunched();
                    if (AppUtils.isRecentlyInstalled()) {
                        EventTracker.trackFirstLaunch();
                    } else {
                        Logger.logDebug("Didn't track first launch because install date is out of range.");
                    }
                }
            }
        });
    }

    /**
     * mkdir creates only the final path element. A NullPointerException while building the path
     * counts as failure instead of escaping from the executor task.
     */
    private static boolean createSessionDir() {
        try {
            return new File(getSessionDirPath()).mkdir();
        } catch (NullPointerException e) {
            return false;
        }
    }

    /**
     * The movie directory sits inside the session directory; the short-circuit || in startSession
     * calls this only after createSessionDir succeeds.
     */
    private static boolean createMovieDir() {
        try {
            return new File(getMovieEventsDir()).mkdir();
        } catch (NullPointerException e) {
            return false;
        }
    }

    /**
     * Acts only from ACTIVE, so a session still loading its configuration or already stopped is
     * left alone. The state moves to STOPPING before flushSession, because flushSession works only
     * in that state.
     */
    private static void stopSession() {
        if (getState() != SessionState.ACTIVE) {
            return;
        }
        Logger.logDebug("Stop session");
        updateState(SessionState.STOPPING);
        if (SessionRecorder.getInstance().isRecording()) {
            SessionRecorder.getInstance().setPaused(true);
        }

        final InAppMessageManager inAppMessageManager = InAppMessageManager.getInstance(AppUtils.getApplication());
        inAppMessageManager.onSessionStopped();

        flushSession();
    }

    /**
     * Whether or not tracking lets the session be saved, the state ends at INACTIVE, so activate
     * can start a new session.
     */
    private static void flushSession() {
        if (getState() != SessionState.STOPPING) {
            Logger.logDebug("Didn't flush session because it's still active");
            return;
        }
        Logger.logDebug("Flash session");

        if (ReproConfig.recordingSettings.isTrackable()) {
            saveSession();
        } else {
            Logger.logWarning("Didn't save session info because tracking is disabled");
        }
        updateState(SessionState.INACTIVE);
    }

    /**
     * archiveSession must run before the resets below, because it reads the tracked messages,
     * events, notifications and recorder data that these calls clear.
     */
    private static void saveSession() {
        archiveSession();

        final InAppMessageManager inAppMessageManager = InAppMessageManager.getInstance(AppUtils.getApplication());
        inAppMessageManager.setActive(false);
        inAppMessageManager.reset();
        NotificationTracker.clearOpenedNotifications(AppUtils.getApplication());

        EventTracker.reset();

        SessionRecorder.getInstance().clearEvents();
        Logger.reset();
    }

    /**
     * Builds three JSON objects (clip metadata, the session body, and touch and orientation data),
     * shifts their timestamps by the server offset and writes them to disk. A JSON or I/O failure
     * is reported and swallowed, so saveSession still goes on to reset the trackers.
     */
    private static void archiveSession() {
        try {
            final Context context = AppUtils.getApplication();
            final InAppMessageManager inAppMessageManager = InAppMessageManager.getInstance(context);
            final Date startedAt = getSessionStartDate();
            final JSONArray messageJsonArray = inAppMessageManager.getTrackedMessages();
            // The tracked messages are cleared right after being read, so the next session does
            // not report them again.
            inAppMessageManager.clearTrackedMessages();

            // Locale, time zone and last session date are refreshed before copyProfile puts the
            // profile into "user".
            getUserProfile().setLocale();
            getUserProfile().setTimeZone();
            getUserProfile().setLastSessionDate(startedAt);
            // These are anonymous subclasses filled in instance initializers; a JSONException from
            // any put goes to the catch at the end of the method.
            JSONObject clipJson = new JSONObject() {
                {
                            put("bundle_id", context.getApplicationInfo().packageName);
                            put("idfv", DeviceId.getDeviceId());
                            put("user_annotation", ReproConfig.getUserId());
                            put("idfa", ReproConfig.getAdvertisingId());
                            put("production", ReproConfig.isInstalledFromStore());
                            put("device", ReproConfig.deviceInfo);
                            put("os", "android");
                            put("os_version", ReproConfig.osVersion);
                            put("ip_address", ReproConfig.recordingSettings.getIpAddress());
                            put("market_place", AppUtils.getInstallerPackageName(context));
                            put("width", DeviceInfo.getInstance().getScreenSize().x);
                            put("height", DeviceInfo.getInstance().getScreenSize().y);
                            put("started_at", AppUtils.formatDate(startedAt));
                            // ended_at is taken when the session is archived, not when it was
                            // stopped; both dates are shifted later by convertAllTimestamps.
                            put("ended_at", AppUtils.formatDate(new Date()));
                            put("sdk_version", SdkInfo.SDK_VERSION);
                            put("token", ReproConfig.getToken());
                            put("app_version", getVersionName());
                            put("network", DeviceInfo.getInstance().getNetworkType());
                            put("push_token", ReproConfig.getPushRegistrationId());
                            put("push_enabled", NotificationTracker.areNotificationsEnabled(context));
                }
            };

            JSONObject sessionJson = new JSONObject() {
                {
                            put("clip", clipJson);
                            put("user", getUserProfile().copyProfile());
                            put("view_event", EventTracker.getScreens());
                            put("custom_event", EventTracker.getEvents());
                            put("movies", SessionRecorder.getInstance().getPendingData());
                            put("push_notifications", NotificationTracker.getOpenedNotifications(context));
                            put("in_app_messages", messageJsonArray);
                }
            };

            // Touch and orientation data go in a separate object, written to the movieEvents
            // directory.
            JSONObject touchSessionJson = new JSONObject() {
                {
                            put("touch_event", TouchTracker.getCompletedTouches());
                            put("orientation_event", SessionRecorder.getInstance().getOrientationTracker().getTrackedOrientations());
                }
            };

            // The shift happens in place after all the objects are built; clip holds the same
            // object as sessionJson's "clip", so its dates are shifted once.
            convertAllTimestamps(sessionJson);
            convertEventTimestamps(touchSessionJson);

            Logger.setUserProfile(sessionJson);

            // Example: app id "a", device id "d" and formatted start s give "a_d_s". The log,
            // session and touch files share this name and differ by directory or extension.
            final String fileName =
                    ReproConfig.recordingSettings.getAppId() + "_"
                            + DeviceId.getDeviceId() + "_"
                            + AppUtils.formatDate(startedAt);
            Logger.finishLogFile(getSessionDirPath(), fileName);

            // The files are written only when the streaming URL is the empty string; otherwise
            // this method writes nothing after finishing the log file.
            if (ReproConfig.endpoints.getStreamingUrl().equals("")) {
                // The touch file is written only when the session has movie data.
                if (sessionJson.getJSONArray("movies").length() != 0) {
                    writeJson(touchSessionJson, getMovieEventsDir(), fileName);
                }
                writeJson(sessionJson, getSessionDirPath(), fileName);
            }
        } catch (JSONException | IOException e) {
            Assertions.reportError("Couldn't archive session: " + e.getLocalizedMessage());
        }
    }

    /**
     * A null version becomes "" with a warning. A name longer than 32 characters keeps its first
     * 32, so a 40-character name loses its last 8; exactly 32 is kept whole.
     */
    private static String getVersionName() {
        if (ReproConfig.getAppVersion() == null) {
            Logger.logWarning("Empty version name : The version name must not be empty.\nPlease confirm your build.gradle config file.");
            return "";
        }
        if (ReproConfig.getAppVersion().length() > 32) {
            final String result = ReproConfig.getAppVersion().substring(0, 32);
            Logger.logError("Too long version name : The version name must be shorter than 32 characters. It is trimmed to fit within 32 characters.\noriginal: '" + ReproConfig.getAppVersion() + "'\ntrimmed:  '" + result + "'");
            return result;
        }
        return ReproConfig.getAppVersion();
    }

    /**
     * Example: session root R and formatted start s give "R/s"; getMovieEventsDir adds
     * "/movieEvents".
     */
    static String getSessionDirPath() {
        return AppUtils.getSessionDir().toString() + "/"
                + AppUtils.formatDate(getSessionStartDate());
    }

    /**
     * Returns a new Date and leaves the argument unchanged; the offset is added in milliseconds,
     * so an offset of 1000 moves the date one second later.
     */
    static Date applyTimeOffset(Date date) {
        final Date result = new Date();
        result.setTime(date.getTime() + ReproConfig.recordingSettings.getServerTimeOffset());
        return result;
    }

    static void setUserProfile(UserProfile userProfile) {
        synchronized (LOCK) {
            Session.userProfile = userProfile;
        }
    }

    /**
     * This is the only path that starts recording when a trigger is configured, because
     * startRecordingIfAllowed returns early in that case. It acts only when name equals the
     * trigger, the session is ACTIVE, recording is allowed by the settings and the user has
     * enabled it.
     */
    static void restartRecordingFor(String name) {
        if (!ReproConfig.hasRecordingTrigger()
                || !ReproConfig.recordingSettings.getRecordingTrigger().equals(name)) {
            return;
        }

        if (getState() != SessionState.ACTIVE) {
            return;
        }

        if (!ReproConfig.recordingSettings.isRecordable()) {
            return;
        }

        if (!isRecordingEnabled()) {
            return;
        }

        startRecording();
    }

    /**
     * Each element must be a JSONObject; any other element makes getJSONObject throw
     * JSONException, which aborts the archive.
     */
    private static void convertTimestamps(JSONArray array, String key) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            convertTimestamp(object, key);
        }
    }

    /**
     * The root must contain clip and all five arrays, because getJSONObject and getJSONArray throw
     * when a key is missing.
     */
    private static void convertAllTimestamps(JSONObject root) throws JSONException {
        final JSONObject clip = root.getJSONObject("clip");
        convertTimestamp(clip, "started_at");
        convertTimestamp(clip, "ended_at");

        convertTimestamps(root.getJSONArray("movies"), "started_at");
        convertTimestamps(root.getJSONArray("custom_event"), "tracked_at");
        convertTimestamps(root.getJSONArray("view_event"), "tracked_at");
        convertTimestamps(root.getJSONArray("in_app_messages"), "tracked_at");
        convertTimestamps(root.getJSONArray("push_notifications"), "tracked_at");
    }

    /**
     * A missing key is left as it is; a value that does not parse is replaced with "" by
     * shiftTimestampString.
     */
    private static void convertTimestamp(JSONObject object, String key) throws JSONException {
        if (!object.has(key)) {
            return;
        }

        object.put(key, shiftTimestampString(object.getString(key)));
    }

    /**
     * FileWriter replaces any existing file at the path, and try-with-resources closes it before
     * setReadOnly. A failed read-only change is only logged.
     */
    private static void writeJson(JSONObject json, String dir, String name) throws IOException {
        final String path = dir + "/" + name + ".json";
        final File file = new File(path);
        try (FileWriter fileWriter = new FileWriter(path)) {
            fileWriter.write(json.toString());
        }
        boolean ret;
        synchronized (AppUtils.lock) {
            ret = file.setReadOnly();
        }
        if (!ret) {
            Logger.logWarning("could not set " + file.getName() + "to read only");
        }
    }

    static void setSessionTrackingEnabled(boolean enabled) {
        synchronized (LOCK) {
            Session.sessionTrackingEnabled = enabled;
        }
    }

    static String getMovieEventsDir() {
        return getSessionDirPath() + "/movieEvents";
    }

    /**
     * Example: with an offset of 60000, a parsed 10:00:00 comes back formatted as 10:01:00; an
     * unparseable string becomes "".
     */
    private static String shiftTimestampString(String tsString) {
        final Date ts = AppUtils.parseDate(tsString);
        if (ts == null) {
            return "";
        }
        final Date result = new Date(ts.getTime() + ReproConfig.recordingSettings.getServerTimeOffset());
        return AppUtils.formatDate(result);
    }

    /**
     * LOCK is held only to set the state and copy the listeners. Pending activity tasks run next,
     * then listeners are called on the copy, so other threads are not held on LOCK while they run
     * and changes to the list do not affect this loop.
     */
    private static void updateState(SessionState newState) {
        Logger.logInfo("Session state: " + newState.toString());

        final List<SessionListener> listeners;
        synchronized (LOCK) {
            Session.state = newState;
            listeners = new ArrayList<>(Session.listeners);
        }

        ActivityHooks.runPendingTasks();

        for (SessionListener listener : listeners) {
            listener.onStateChanged(newState);
        }
    }

    /**
     * touch_event is an array of arrays, one inner array per touch, and each object in them has
     * its tracked_at shifted.
     */
    private static void convertEventTimestamps(JSONObject root) throws JSONException {
        convertTimestamps(root.getJSONArray("orientation_event"), "tracked_at");

        final JSONArray touches = root.getJSONArray("touch_event");
        for (int i = 0; i < touches.length(); i++) {
            final JSONArray array = touches.getJSONArray(i);
            convertTimestamps(array, "tracked_at");
        }
    }

    private static void setRecordingEnabled(boolean recordingEnabled) {
        synchronized (LOCK) {
            Session.recordingEnabled = recordingEnabled;
        }
    }

    static UserProfile getUserProfile() {
        synchronized (LOCK) {
            return Session.userProfile;
        }
    }

    private static void setSessionStartDate(Date sessionStartDate) {
        synchronized (LOCK) {
            Session.sessionStartDate = sessionStartDate;
        }
    }

    private static void setRecordingRequested(boolean requested) {
        synchronized (LOCK) {
            Session.recordingRequested = requested;
        }
    }

    static SessionState getState() {
        synchronized (LOCK) {
            return state;
        }
    }

    static boolean isSessionTrackingEnabled() {
        synchronized (LOCK) {
            return sessionTrackingEnabled;
        }
    }

    /**
     * The request flag is set before any check, so a request made below API 18, while inactive, or
     * while recording is disabled is still held and startSession sends it again later.
     */
    static void requestRecordingStart() {
        setRecordingRequested(true);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Logger.logWarning("Didn't start recording because OS version is not compatible");
            return;
        }

        // Do not show recording confirmation dialog if session has been stopped.
        if (getState() != SessionState.ACTIVE) {
            return;
        }

        if (!ReproConfig.recordingSettings.isRecordable()) {
            Logger.logWarning("Didn't start recording because it is disabled");
            return;
        }

        // The confirmable flag and dialog come from the settings; both answers clear the request
        // flag through onRecordingActivated or onRecordingDeactivated.
        ActivityRegistry.requestPermission(
                ReproConfig.recordingSettings.isConfirmable(),
                ReproConfig.recordingSettings.getConfirmationDialog(),
                new ActivityRegistry.DialogCallback() {
                    @Override
                    public void onAllowed() {
                        Session.onRecordingActivated();
                    }

                    @Override
                    public void onDenied() {
                        Logger.logWarning("Didn't start recording because the user denied");
                        Session.onRecordingDeactivated();
                    }
                }
        );
    }

    /**
     * Enables recording and starts it only if startRecordingIfAllowed's checks pass; otherwise the
     * flag waits for the next session or trigger.
     */
    static void onRecordingActivated() {
        Logger.logDebug("Recording is activated");
        setRecordingRequested(false);
        setRecordingEnabled(true);
        startRecordingIfAllowed();
    }

    /**
     * Disabling also pauses the recorder, so a running recording stops as well.
     */
    static void onRecordingDeactivated() {
        Logger.logDebug("Recording is deactivated");
        setRecordingRequested(false);
        setRecordingEnabled(false);
        stopRecording();
    }

    /**
     * Pauses screen recording and touch capture together; resumeTracking turns both back on.
     */
    static void pauseTracking() {
        SessionRecorder.getInstance().pauseRecording();
        TouchTracker.setEnabled(false);
    }

    static void resumeTracking() {
        SessionRecorder.getInstance().resumeRecording();
        TouchTracker.setEnabled(true);
    }

    static boolean isInactive() {
        return getState() == SessionState.INACTIVE;
    }

    /**
     * Returns without changing state while the token is empty, so a later call can activate once
     * it is set. Only an INACTIVE session moves to ACTIVATING, which makes repeated calls during
     * the config load do nothing. A failed load returns to INACTIVE and drops tracked events.
     */
    static void activate() {
        /*
        * In the cross platform, Unity/Cordova/Cocos2d-x,
        * ActivityTracker is started and call Session.activate() before setting token.
        * We need to wait to set token to use the SDK.
        * */
        if (ReproConfig.getToken().isEmpty()) {
            Logger.logVerbose("When working on the cross platform, Unity/Cordova/Cocos2d-x," +
                    " ActivityTracker is started and call Session.activate() before setting token");
            return;
        }

        if (!isInactive()) {
            return;
        }
        updateState(SessionState.ACTIVATING);

        ReproConfig.loadConfig(new ReproConfig.ConfigCallback() {
            @Override
            public void onConfigFinished(boolean success) {
                if (success) {
                    startSession();
                } else {
                    updateState(SessionState.INACTIVE);
                    EventTracker.reset();
                }
            }
        });
    }

    /**
     * CrashReporter.endSession runs even when stopSession returns early because the session was
     * not ACTIVE.
     */
    static void endSession() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                stopSession();
                CrashReporter.endSession();
            }
        });
    }

    private static boolean isRecordingEnabled() {
        synchronized (LOCK) {
            return recordingEnabled;
        }
    }

    private static boolean isRecordingRequested() {
        synchronized (LOCK) {
            return recordingRequested;
        }
    }

    private static Date getSessionStartDate() {
        synchronized (LOCK) {
            return sessionStartDate;
        }
    }

    /**
     * When a recording trigger is configured, recording waits for restartRecordingFor; otherwise
     * it needs an ACTIVE state, recordable settings and the user's consent.
     */
    private static void startRecordingIfAllowed() {
        if (ReproConfig.hasRecordingTrigger()) {
            return;
        }

        if (getState() != SessionState.ACTIVE) {
            return;
        }

        if (!ReproConfig.recordingSettings.isRecordable()) {
            return;
        }

        if (!isRecordingEnabled()) {
            return;
        }

        startRecording();
    }

    /**
     * The usual cycle is INACTIVE to ACTIVATING in activate, ACTIVE in startSession, STOPPING in
     * stopSession, and back to INACTIVE in flushSession; failed config loads or directory creation
     * go straight back to INACTIVE.
     */
    enum SessionState {
        INACTIVE,
        ACTIVATING,
        ACTIVE,
        STOPPING
    }

    /**
     * Called by updateState after each change, outside LOCK and in list order.
     */
    interface SessionListener {
        void onStateChanged(SessionState state);
    }

}

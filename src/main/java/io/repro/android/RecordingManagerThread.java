/*
 * Each recording is a sequence of mp4 segments that share one base name and an index.
 * startRecording opens segment 00. onFrame forwards frames to the ScreenRecorder and, when a time
 * limit passes, stops it. The later onStopped either ends the session or starts the next segment.
 * markStart records the first start time as an event. onFailed and resetState return everything to
 * the idle values, so a later startRecording begins a new file name.
 */
package io.repro.android;

import android.app.Activity;
import android.os.HandlerThread;

import io.repro.android.SessionRecorder.SessionState;
import io.repro.android.util.JsonUtils;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Owns the recording state machine. Its methods are driven through RecordingManagerHandler on this
 * thread, while getSessionState, isRecording and getEventsJson read under lock for callers on other
 * threads.
 */
class RecordingManagerThread extends HandlerThread {

    /**
     * It starts as an empty weak reference rather than null, so activityRef.get() is always safe
     * to call.
     */
    private WeakReference<Activity> activityRef = new WeakReference<>(null);

    private RecordingManagerHandler handler = null;

    private final Object lock = new Object();

    /**
     * It starts as null. startRecording acts only from STANDBY, so setState must supply that state
     * before the first start.
     */
    private SessionRecorder.SessionState state;

    /**
     * When false, onFrame drops frames but the recorder keeps its state. resetState sets it back
     * to true.
     */
    private boolean recordingEnabled = true;

    /**
     * startDate is the start of the whole recording and drives the maximum-length check.
     * segmentStart is the start of the current segment and drives the split check. markStart sets
     * each while it is null.
     */
    private Date startDate = null;
    private Date segmentStart = null;

    private JSONArray events = new JSONArray();

    /**
     * Remembers whether the pending stop ends the session (true) or only closes a segment (false).
     * onStopped reads it.
     */
    private boolean stopRequested = false;

    private ScreenRecorder screenRecorder = null;

    private String fileBaseName = "";

    /**
     * -1 means no segment yet. splitRecording increments it before use, so the first file gets
     * index 00.
     */
    private int segmentIndex = -1;

    private final OrientationTracker orientationTracker = new OrientationTracker();

    private RecordingManagerCallback callback = null;

    RecordingManagerThread(RecordingManagerCallback callback) {
        super("io.repro.android.RecordingManagerThread");
        // Failures on this thread are reported, and are also passed to the ScreenRecorder and to
        // the callback, instead of only ending the thread.
        setUncaughtExceptionHandler(new UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                onUncaughtException(thread, ex);
            }
        });
        this.callback = callback;
    }

    private void onUncaughtException(Thread thread, Throwable ex) {
        Assertions.reportErrorWithCause("RecordingManagerThread:", ex);

        if (screenRecorder != null) {
            screenRecorder.onThreadFailed();
        }
        if (callback != null) {
            callback.onError(thread, ex);
        }
    }

    /**
     * Limits are in milliseconds. For example, a start 5,000 ms ago against a limit of 3,000 gives
     * true. A null date never counts as exceeded.
     */
    private boolean isLengthExceeded(Date date, int limit) {
        return date != null &&
                System.currentTimeMillis() - date.getTime() > limit;
    }

    /**
     * Refuses to start when storage is short or the state is not STANDBY. The ScreenRecorder is
     * created once and then reused across segments until onFailed releases it. Each start takes a
     * new random base name.
     */
    void startRecording() {

        if (!DeviceInfo.hasEnoughStorage()) {
            Logger.logWarning("Didn't start recording because there is not enough storage");
            return;
        }
        if (state != SessionState.STANDBY) {
            Logger.logWarning("Didn't start recording because its mState is not STANDBY");
            return;
        }

        if (screenRecorder == null) {
            screenRecorder = new ScreenRecorder(new RecordingManagerThread.CallbackAdapter(this));
            screenRecorder.setActivity(activityRef);
        }

        // The base name is the app id, an underscore and a random UUID, so segments of different
        // recordings do not collide in the session directory.
        fileBaseName = ReproConfig.recordingSettings.getAppId() + "_" + UUID.randomUUID();
        splitRecording();
    }

    /**
     * Frame capture is stopped first, so no more frames are posted while the recorder winds down.
     * The state becomes STOPPING, and onStopped later finishes the transition.
     */
    private void stopRecording(boolean isEnded) {
        if (!isRecording()) {
            Logger.logWarning("Didn't stop recording because it has not started");
            return;
        }

        TaskExecutor.getInstance().stopFrameCapture();
        setState(SessionState.STOPPING);
        stopRequested = isEnded;
        screenRecorder.stopRecording();
    }

    /**
     * Frames count only while an activity is set, the state is RECORDING and recording is enabled.
     * Exceeding the total length stops with isEnded true, which ends the session. Exceeding the
     * segment timeout stops with false, which leads onStopped to open the next segment. For
     * example, if segment 00 runs past the timeout, the stop is followed by segment 01 under the
     * same base name. Otherwise the frame goes to the ScreenRecorder.
     */
    void onFrame(long timeNs) {

        if (activityRef.get() == null) return;
        if (state != SessionState.RECORDING) return;
        if (!recordingEnabled) return;

        boolean lengthExceeded = false;
        if    (isLengthExceeded(startDate, ReproConfig.recordingSettings.getMaxRecordingLength())) {
            Logger.logWarning("Exceeded recording length limit");
            lengthExceeded = true;
        } else if (isLengthExceeded(segmentStart, ReproConfig.recordingSettings.getSessionTimeout())) {
            lengthExceeded = false;
        } else {
            screenRecorder.onFrame(timeNs);
            return;
        }

        stopRecording(lengthExceeded);
    }

    void setActivity(final Activity activity, SessionRecorder.SessionListener callback) {
        if (activity == null) return;

        // A null activity is ignored, so the previous reference stays in place.
        activityRef = new WeakReference<>(activity);
        if (screenRecorder != null) {
            screenRecorder.setActivity(activityRef);
        }
        if (callback != null) {
            callback.onReady();
        }
    }

    void setState(SessionState state) {
        synchronized (this.lock) {
            this.state = state;
        }
    }

    void setHandler(RecordingManagerHandler handler) {
        this.handler = handler;
    }

    void stopRecordingNow(boolean isEnded) {
        stopRecording(isEnded);
    }

    void pauseRecording() {
        if (!isRecording()) {
            Logger.logWarning("Didn't pause recording because it has not started");
            return;
        }

        setState(SessionState.PAUSED);
        screenRecorder.pauseRecording();
    }

    /**
     * Only the first call of a recording sets startDate, adds the event that names the file base,
     * the extension and the start time, and starts orientation tracking. segmentStart is set again
     * after each segment restart, because restartSegment clears it.
     */
    void markStart(long startedAt) {
        if (startDate == null) {
            startDate = new Date(startedAt);

            Map<String, Object> customData = new HashMap<>();
            customData.put("screen", fileBaseName);
            customData.put("extension", "mp4");
            customData.put("started_at", AppUtils.formatDate(startDate));
            synchronized (lock) {
                events.put(new JSONObject(customData));
            }

            orientationTracker.startTracking();
        }
        if (segmentStart == null) {
            segmentStart = new Date(startedAt);
        }
    }

    void resumeRecording() {
        if (!isRecording()) {
            Logger.logWarning("Didn't resume recording because it has not started");
            return;
        }

        setState(SessionState.RECORDING);
        screenRecorder.resumeRecording();
    }

    void disableRecording() {
        Logger.logVerbose("Disable recording");
        recordingEnabled = false;
    }

    void enableRecording() {
        Logger.logVerbose("Enable recording");
        recordingEnabled = true;
    }

    /**
     * The state returns to STANDBY in both branches. An ended recording clears the file name, the
     * index and the dates. A split keeps them and calls splitRecording directly, which sets
     * RECORDING again if the next segment starts.
     */
    void onStopped() {
        setState(SessionState.STANDBY);
        if (stopRequested) {
            resetState();
        } else {
            restartSegment();
        }
    }

    /**
     * Unlike a normal stop, this also drops the collected events and the ScreenRecorder. The next
     * startRecording therefore builds a new recorder.
     */
    void onFailed() {
        Logger.logError("Failed to proceed recording");
        setState(SessionState.STANDBY);
        resetState();
        clearEvents();
        releaseRecorder();
    }

    void flushEvents() {
        clearEvents();
    }

    private void splitRecording() {
        Logger.logDebug("Split recording");
        segmentIndex++;

        // For example, base "app_x" at index 1 gives "<session dir>/app_x_01.mp4". %02d pads the
        // index to two digits.
        String outputPath = Session.getSessionDirPath() + "/" + fileBaseName + "_" + String.format("%02d", segmentIndex) + ".mp4";
        // The state becomes RECORDING, and frames start flowing, only when the recorder accepted
        // the start. Otherwise it stays as it was.
        if (screenRecorder.startRecording(outputPath)) {
            TaskExecutor.getInstance().startFrameCapture();
            setState(SessionState.RECORDING);
        }
    }

    private void clearEvents() {
        synchronized (lock) {
            events = new JSONArray();
        }
        orientationTracker.clearTrackedOrientations();
    }

    /**
     * Orientation tracking stops here, but the tracked orientations stay until clearEvents.
     */
    private void resetState() {
        fileBaseName = "";
        segmentIndex = -1;
        startDate = null;
        segmentStart = null;
        recordingEnabled = true;
        orientationTracker.stopTracking();
    }

    private void restartSegment() {
        segmentStart = null;
        splitRecording();
    }

    private void releaseRecorder() {
        screenRecorder = null;
    }

    RecordingManagerHandler getHandler() {
        return handler;
    }

    SessionState getSessionState() {
        synchronized (lock) {
            return state;
        }
    }

    JSONArray getEventsJson() {
        synchronized (lock) {
            // A copy is returned, so callers on other threads never iterate the array while this
            // thread appends to it.
            return JsonUtils.copyArray(events);
        }
    }

    OrientationTracker getOrientationTracker() {
        return orientationTracker;
    }

    /**
     * True for every state whose ordinal lies between RECORDING and PAUSED inclusive, so the
     * result depends on the declaration order of SessionState.
     */
    boolean isRecording() {
        synchronized (lock) {
            return (SessionState.RECORDING.ordinal() <= state.ordinal() &&
                    state.ordinal() <= SessionState.PAUSED.ordinal());
        }
    }

    public interface RecordingManagerCallback {
        void onFinished();

        void onFrame(long timeNs);

        void onError(Thread thread, Throwable exception);
    }

    /**
     * Holds the manager thread weakly and reads its callback at each call, passing ScreenRecorder
     * events on to that callback. Events after the thread is collected, or while it has no
     * callback, are dropped.
     */
    private static class CallbackAdapter implements ScreenRecorder.ScreenRecorderCallback {

        private final WeakReference<RecordingManagerThread> threadRef;

        CallbackAdapter(RecordingManagerThread thread) {
            threadRef = new WeakReference<>(thread);
        }

        @Override
        public void onFinished() {
            RecordingManagerThread thread = threadRef.get();
            if (thread != null) {
                RecordingManagerCallback callback = thread.callback;
                if (callback != null) {
                    callback.onFinished();
                }
            }
        }

        @Override
        public void onFrame(long timeNs) {
            RecordingManagerThread thread = threadRef.get();
            if (thread != null) {
                RecordingManagerCallback callback = thread.callback;
                if (callback != null) {
                    callback.onFrame(timeNs);
                }
            }
        }

        @Override
        public void onError(Thread errored, Throwable exception) {
            RecordingManagerThread thread = threadRef.get();
            if (thread != null) {
                RecordingManagerCallback callback = thread.callback;
                if (callback != null) {
                    callback.onError(errored, exception);
                }
            }
        }
    }
}

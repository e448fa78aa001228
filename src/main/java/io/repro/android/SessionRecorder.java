/*
 * A singleton front for a RecordingManagerThread worker: each recording action is handed to the
 * worker's RecordingManagerHandler. getController and the state getters first start a new worker
 * if the current one is null or no longer alive. The worker reports frames, finishes and errors
 * back through SessionCallbacks, and as a frame listener the recorder forwards frame times at no
 * more than the configured rate. Its SessionState is separate from Session.SessionState.
 */
package io.repro.android;

import android.app.Activity;

import java.lang.ref.WeakReference;

import org.json.JSONArray;

/**
 * 画面記録を行うスレッドを管理し、処理を委譲するクラス。
 * スレッドが終了していた場合は新しく作り直す。
 */
public final class SessionRecorder implements TaskExecutor.FrameListener {

    /**
     * Guards worker; synchronized locks are reentrant, so startWorker can call setWorker while
     * holding it.
     */
    private final Object lock = new Object();

    private RecordingManagerThread worker;

    private static SessionRecorder instance;

    public static synchronized SessionRecorder getInstance() {
        if (instance == null) {
            instance = new SessionRecorder();
        }
        return instance;
    }

    private SessionRecorder() {
        startWorker();
    }

    private void setWorker(RecordingManagerThread thread) {
        synchronized (lock) {
            worker = thread;
        }
    }

    private RecordingManagerHandler getController() {
        synchronized (lock) {
            ensureWorkerAlive();
            return worker.getHandler();
        }
    }

    /**
     * create a new thread if the previous is dead
     */
    private void ensureWorkerAlive() {
        synchronized (lock) {
            if (worker == null || !worker.isAlive()) {
                startWorker();
            }
        }
    }

    private void startWorker() {
        synchronized (lock) {
            // Order matters: the state is set before the thread starts, and the handler is built
            // from the started thread and attached before the worker is published.
            RecordingManagerThread thread = new RecordingManagerThread(new SessionCallbacks(this));
            thread.setState(SessionState.STANDBY);
            thread.start();

            RecordingManagerHandler controller = new RecordingManagerHandler(thread);
            thread.setHandler(controller);

            setWorker(thread);
        }
    }

    private RecordingManagerThread getWorker() {
        synchronized (lock) {
            return worker;
        }
    }

    private static class SessionCallbacks implements RecordingManagerThread.RecordingManagerCallback {

        /**
         * A weak reference, so the callbacks held by the worker thread do not keep the recorder
         * reachable.
         */
        private final WeakReference<SessionRecorder> owner;

        SessionCallbacks(SessionRecorder r) {
            owner = new WeakReference<>(r);
        }

        @Override
        public void onFinished() {
            SessionRecorder r = owner.get();
            if (r != null) {
                r.enterStandby();
            }
        }

        @Override
        public void onFrame(long timestampNanos) {
            SessionRecorder r = owner.get();
            if (r != null) {
                r.recordTime(timestampNanos);
            }
        }

        @Override
        public void onError(Thread thread, Throwable error) {
            // If the failing thread is the current worker it is cleared, so the next call starts a
            // new one; otherwise endSession is sent to the current worker.
            TaskExecutor.getInstance().stopFrameCapture();
            boolean sessionEnded = false;
            SessionRecorder r = owner.get();
            if (r != null) {
                synchronized (r.lock) {
                    if (thread == r.getWorker()) {
                        r.setWorker(null);
                        sessionEnded = true;
                    }
                }
                if (!sessionEnded) {
                    r.endSession();
                }
            }
        }
    }

    enum SessionState {


        DISALLOWED,
        STANDBY,
        RECORDING,
        PAUSED,
        STOPPING,

    }

    private long lastTimestamp = 0;

    @Override
    public void onFrame(long timeNanos) {
        // 設定されたフレームレートを超えないように間引く
        if (timeNanos - lastTimestamp > (1000 * 1000000) / ReproConfig.recordingSettings.getFramesPerSecond()) {
            lastTimestamp = timeNanos;
            getController().postFrameTime(lastTimestamp);
        }
    }

    static class ActivityRequest {

        Activity activity;
        SessionListener callback;

        ActivityRequest(Activity activity, SessionListener callback) {
            this.activity = activity;
            this.callback = callback;
        }
    }

    void scheduleActivityCallback(Activity activity, SessionListener callback) {
        getController().postSetActivity(activity, callback);
    }

    void setPaused(boolean paused) {
        // The listener is removed before the stop is posted, so no new frame times follow the stop
        // request; startRecording adds it in the reverse order.
        TaskExecutor.getInstance().removeListener(this);
        RecordingManagerHandler controller = getController();
        controller.postStopRecording(paused);
    }

    void startRecording() {
        TaskExecutor.getInstance().addListener(this);
        getController().postStartRecording();
    }

    void recordTime(long timestampNanos) {
        // Called from the worker's onFrame callback, and posts the timestamp back to the same
        // worker.
        getController().postMarkStart(timestampNanos);
    }

    void pauseRecording() {
        getController().postPauseRecording();
    }

    void resumeRecording() {
        getController().postResumeRecording();
    }

    void finishRecording() {
        getController().postDisableRecording();
    }

    void activateRecording() {
        getController().postEnableRecording();
    }

    void enterStandby() {
        getController().onRecordingStopped();
    }

    void endSession() {
        getController().onRecordingFailed();
    }

    void clearEvents() {
        getController().postClearEvents();
    }

    interface SessionListener {

        void onReady();
    }

    /**
     * Like the controller, these getters revive a dead worker.
     */
    SessionState getState() {
        // SessionStopTask reads this state to choose between ending the session now and after its
        // 150 s delay.
        ensureWorkerAlive();
        return getWorker().getSessionState();
    }

    boolean isRecording() {
        ensureWorkerAlive();
        return getWorker().isRecording();
    }

    JSONArray getPendingData() {
        ensureWorkerAlive();
        return getWorker().getEventsJson();
    }

    OrientationTracker getOrientationTracker() {
        ensureWorkerAlive();
        return getWorker().getOrientationTracker();
    }

}

/*
 * ScreenRecorder turns recording commands into messages for its worker thread. Every command first
 * goes through getHandler or getThread, which start a new worker when the current one is missing
 * or dead. So after a worker dies, the next call transparently gets a fresh one. Events from the
 * worker come back through ThreadListenerAdapter to the callback. Frames are forwarded only while
 * a ScrollMonitor for the current activity is listening.
 */
package io.repro.android;

import android.app.Activity;
import android.graphics.Point;

import java.lang.ref.WeakReference;

/**
 * Drives a ScreenRecorderThread through its ScreenRecorderHandler and restarts the thread when it
 * has died. threadLock guards thread, callbackLock guards callback, and public methods also
 * synchronize on this.
 */
final class ScreenRecorder {

    public interface ScreenRecorderCallback {
        void onFinished();
        void onFrame(long timeNs);
        void onError(Thread thread, Throwable error);
    }

    /**
     * Replaced on every setActivity. The old monitor stops listening first.
     */
    private ScrollMonitor scrollMonitor;

    private final Object callbackLock = new Object();
    private final Object threadLock = new Object();

    private ScreenRecorderCallback callback = null;
    private final ScreenCapture capture;
    private ScreenRecorderThread thread;

    /**
     * Starts a worker at once and queues a stop message to it. The worker is therefore released
     * until startRecording sends a recording message.
     */
    public ScreenRecorder(ScreenRecorderCallback callback) {
        Logger.logDebug("Initialize screen recorder");

        this.capture = new ScreenCapture();
        setCallback(callback);

        ScreenRecorderHandler handler;
        synchronized (threadLock) {
            startThread();
            handler = thread.getHandler();
        }

        if (handler != null) {
            handler.postStop();
        }
    }

    private void setCallback(ScreenRecorderCallback callback) {
        synchronized (callbackLock) {
            this.callback = callback;
        }
    }

    private void setThread(ScreenRecorderThread thread) {
        synchronized (threadLock) {
            this.thread = thread;
        }
    }

    /**
     * Stops and discards the old monitor even when the new reference is empty, so no monitor stays
     * attached to a previous activity.
     */
    private void updateScrollMonitor(WeakReference<Activity> activityRef) {
        if (scrollMonitor != null) {
            scrollMonitor.stopListening();
            scrollMonitor = null;
        }

        Activity activity = activityRef.get();
        if (activity != null) {
            scrollMonitor = new ScrollMonitor(activity, capture);
            scrollMonitor.startListening();
        }
    }

    private ScreenRecorderHandler getHandler() {
        synchronized (threadLock) {
            ensureThread();
            return currentThread().getHandler();
        }
    }

    private ScreenRecorderThread getThread() {
        synchronized (threadLock) {
            ensureThread();
            return currentThread();
        }
    }

    /**
     * A worker that has died is replaced here, so later messages never go to a dead looper.
     */
    private void ensureThread() {
        synchronized (threadLock) {
            if (thread == null || !thread.isAlive()) {
                startThread();
            }
        }
    }

    /**
     * Each worker gets a new config, the full screen size and the shared capture, and a weakly
     * held listener back to this recorder. waitForReady is called before the lock is released.
     */
    private void startThread() {
        synchronized (threadLock) {
            Point screenSize = DeviceInfo.getInstance().getScreenSize();
            // The last two arguments are half the screen width and height. For example, 1080x1920
            // gives 540 and 960.
            ScreenRecorderThread rt = new ScreenRecorderThread(
                    RecorderConfig.Factory.create(AppUtils.getApplication()),
                    screenSize.x, screenSize.y, screenSize.x / 2, screenSize.y /2, capture);
            setThread(rt);

            rt.setListener(new ThreadListenerAdapter(this));
            rt.start();
            rt.waitForReady();
        }
    }

    private ScreenRecorderCallback getCallback() {
        synchronized (callbackLock) {
            return callback;
        }
    }

    private ScreenRecorderThread currentThread() {
        synchronized (threadLock) {
            return thread;
        }
    }

    /**
     * Sends recording off, disables touch tracking and then sends paused off. A stopped worker is
     * therefore not left in a paused state.
     */
    public synchronized void stopRecording() {

        ScreenRecorderHandler handler = getHandler();
        if (handler != null) {
            handler.postRecording(false);
            TouchTracker.setEnabled(false);
            handler.postPaused(false);
            Logger.logDebug("Stop screen recording");
        }
    }

    /**
     * Needs a monitor from setActivity. If it is not listening, one retry to start it is made, and
     * the frame is dropped when that fails.
     */
    public synchronized void onFrame(long timeNs) {

        if (scrollMonitor == null) {
            Assertions.reportError("ScreenRecorder#doFrame: ScrollMonitor is not found.");
            return;
        }
        if (!scrollMonitor.isListening()) {
            Logger.logVerbose("ScreenRecorder#doFrame: not yet start ScrollMonitor. try to start.");
            scrollMonitor.startListening();
            if (!scrollMonitor.isListening()) {
                Logger.logVerbose("ScreenRecorder#doFrame: Failed to start ScrollMonitor.");
                return;
            }
        }

        ScreenRecorderHandler handler = getHandler();
        if (handler != null) {
            handler.postFrame(timeNs);
        }
    }

    /**
     * The monitor is updated even for a collected activity. Only a live activity is passed on to
     * the worker.
     */
    public synchronized void setActivity(WeakReference<Activity> activityRef) {
        updateScrollMonitor(activityRef);

        Activity activity = activityRef.get();
        if (activity == null) {
            return;
        }

        Logger.logDebug("Setup screen recorder: " + activity.getLocalClassName());
        ScreenRecorderThread thread = getThread();
        thread.setActivity(activityRef);
    }

    /**
     * The output path is set before the recording message is queued. Returns false only when there
     * is no handler.
     */
    public synchronized boolean startRecording(String outputPath) {
        ScreenRecorderThread thread = getThread();
        thread.setOutputPath(outputPath);

        ScreenRecorderHandler handler = getHandler();
        if (handler != null) {
            handler.postRecording(true);
            TouchTracker.setEnabled(true);
            Logger.logDebug("Start screen recording");
            return true;
        } else {
            return false;
        }
    }

    /**
     * Pause and resume send only the paused flag. Touch tracking and the recording flag stay as
     * they are.
     */
    public synchronized void pauseRecording() {
        ScreenRecorderHandler handler = getHandler();
        if (handler != null) {
            handler.postPaused(true);
            Logger.logDebug("Pause screen recording");
        }
    }

    public synchronized void resumeRecording() {
        ScreenRecorderHandler handler = getHandler();
        if (handler != null) {
            handler.postPaused(false);
            Logger.logDebug("Resume screen recording");
        }
    }

    /**
     * Asks the current worker, or a newly started one, to shut down.
     */
    public synchronized void onThreadFailed() {
        ScreenRecorderHandler handler = getHandler();
        if (handler != null) {
            handler.postFinish();
        }
    }

    /**
     * Holds the recorder weakly, so a worker thread does not keep it reachable.
     */
    private static class ThreadListenerAdapter implements ScreenRecorderThread.RecorderCallback {

        private final WeakReference<ScreenRecorder> recorderRef;

        ThreadListenerAdapter(ScreenRecorder recorder) {
            recorderRef = new WeakReference<>(recorder);
        }

        @Override
        public void onFinished() {
            ScreenRecorder recorder = recorderRef.get();
            if (recorder != null && recorder.getCallback() != null) {
                recorder.getCallback().onFinished();
            }
        }

        @Override
        public void onFrame(long timeNs) {
            ScreenRecorder recorder = recorderRef.get();
            if (recorder != null && recorder.getCallback() != null) {
                recorder.getCallback().onFrame(timeNs);
            }
        }

        /**
         * If the failing worker is still the current one, it is dropped, so the next command
         * starts a new worker. An error from an older worker instead queues a finish message to
         * the current worker. The error is passed to the callback either way.
         */
        @Override
        public void onError(Thread errored, Throwable exception) {
            ScreenRecorder recorder = recorderRef.get();
            if (recorder != null) {
                boolean disposed = false;
                synchronized (recorder.threadLock) {
                    if (errored == recorder.currentThread()) {
                        recorder.setThread(null);
                        disposed = true;
                    }
                }
                if (!disposed) {
                    recorder.onThreadFailed();
                }

                if (recorder.getCallback() != null) {
                    recorder.getCallback().onError(errored, exception);
                }
            }
        }
    }
}

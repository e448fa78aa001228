/*
 * Turns calls from any thread into messages on the recording manager thread's looper, so every
 * state change of RecordingManagerThread runs on that one thread in the order the calls were
 * posted. Each post method puts its argument in Message.obj, boxing primitives, and handleMessage
 * unpacks it and calls the matching manager method. onRecordingStopped and onRecordingFailed use
 * the same queue for results coming back from recording.
 */
package io.repro.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

class RecordingManagerHandler extends Handler {

    /**
     * Weak, so a queued message does not keep the manager thread object reachable. handleMessage
     * reports an error and drops the message once it is gone.
     */
    private WeakReference<RecordingManagerThread> manager;

    /**
     * The manager thread must already be started, because HandlerThread.getLooper returns null for
     * a thread that is not alive.
     */
    RecordingManagerHandler(RecordingManagerThread manager) {
        super(manager.getLooper());
        this.manager = new WeakReference<>(manager);
    }

    void postStartRecording() {
        sendMessage(obtainMessage(MSG_START_RECORDING));
    }

    /**
     * The long is autoboxed into a Long in obj. handleMessage casts it back, so the type must
     * match on both sides.
     */
    void postFrameTime(long timeNs) {
        Message message = obtainMessage(MSG_FRAME_TIME);
        message.obj = timeNs;
        sendMessage(message);
    }

    /**
     * The activity and its listener travel together in one request object, because a Message has a
     * single obj slot.
     */
    void postSetActivity(Activity activity, SessionRecorder.SessionListener callback) {
        Message message = obtainMessage(MSG_SET_ACTIVITY);
        message.obj = new SessionRecorder.ActivityRequest(activity, callback);
        sendMessage(message);
    }

    void postStopRecording(boolean isEnded) {
        Message message = obtainMessage(MSG_STOP_RECORDING);
        message.obj = isEnded;
        sendMessage(message);
    }

    void postPauseRecording() {
        sendMessage(obtainMessage(MSG_PAUSE_RECORDING));
    }

    void postMarkStart(long startedAt) {
        Message message = obtainMessage(MSG_MARK_START);
        message.obj = startedAt;
        sendMessage(message);
    }

    void postResumeRecording() {
        sendMessage(obtainMessage(MSG_RESUME_RECORDING));
    }

    void postDisableRecording() {
        sendMessage(obtainMessage(MSG_DISABLE_RECORDING));
    }

    void postEnableRecording() {
        sendMessage(obtainMessage(MSG_ENABLE_RECORDING));
    }

    void onRecordingStopped() {
        sendMessage(obtainMessage(MSG_RECORDING_STOPPED));
    }

    void onRecordingFailed() {
        sendMessage(obtainMessage(MSG_RECORDING_FAILED));
    }

    void postClearEvents() {
        sendMessage(obtainMessage(MSG_CLEAR_EVENTS));
    }

    @Override
    public void handleMessage(Message msg) {
        int what = msg.what;

        // The lookup is repeated for every message, so a manager collected between send and
        // delivery is caught here instead of failing inside a case.
        RecordingManagerThread mng = manager.get();
        if (mng == null) {
            Assertions.reportError("RecordingManagerHandler: weak ref to RecordingManagerThread is null");
            return;
        }
        switch (what) {
            case MSG_START_RECORDING:
                mng.startRecording();
                break;
            case MSG_FRAME_TIME:
                Long timeNs = (Long) msg.obj;
                mng.onFrame(timeNs);
                break;
            case MSG_SET_ACTIVITY:
                SessionRecorder.ActivityRequest request = (SessionRecorder.ActivityRequest) msg.obj;
                mng.setActivity(request.activity, request.callback);
                break;
            case MSG_STOP_RECORDING:
                // Unboxes the Boolean set by postStopRecording. An obj that is null or of another
                // type would throw here.
                boolean isEnded = (boolean) msg.obj;
                mng.stopRecordingNow(isEnded);
                break;
            case MSG_PAUSE_RECORDING:
                mng.pauseRecording();
                break;
            case MSG_MARK_START:
                Long startedAt = (Long) msg.obj;
                mng.markStart(startedAt);
                break;
            case MSG_RESUME_RECORDING:
                mng.resumeRecording();
                break;
            case MSG_DISABLE_RECORDING:
                mng.disableRecording();
                break;
            case MSG_ENABLE_RECORDING:
                mng.enableRecording();
                break;
            case MSG_RECORDING_STOPPED:
                mng.onStopped();
                break;
            case MSG_RECORDING_FAILED:
                mng.onFailed();
                break;
            case MSG_CLEAR_EVENTS:
                mng.flushEvents();
                break;
            default:
                // Thrown on the manager thread, so it reaches the uncaught-exception handler
                // installed by RecordingManagerThread.
                throw new RuntimeException("unknown message " + what);
        }
    }

    private static final int MSG_SET_ACTIVITY           = 1;
    private static final int MSG_FRAME_TIME             = 2;
    private static final int MSG_START_RECORDING        = 3;
    private static final int MSG_STOP_RECORDING         = 4;
    private static final int MSG_PAUSE_RECORDING        = 5;
    private static final int MSG_RESUME_RECORDING       = 6;
    private static final int MSG_MARK_START             = 7;
    private static final int MSG_RECORDING_STOPPED      = 8;
    private static final int MSG_RECORDING_FAILED       = 9;
    private static final int MSG_CLEAR_EVENTS           = 10;
    private static final int MSG_DISABLE_RECORDING      = 11;
    private static final int MSG_ENABLE_RECORDING       = 12;
}

/*
 * Runs worker commands on the ScreenRecorderThread's looper. Each post method packs its data into
 * what, arg1 and arg2, and handleMessage calls the matching method on the thread while it is still
 * reachable. Boolean flags travel as 1 or 0 in arg1.
 */
package io.repro.android;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

class ScreenRecorderHandler extends Handler {

    private WeakReference<ScreenRecorderThread> threadRef;

    /**
     * The no-argument Handler constructor binds to the looper of the thread that calls it, so this
     * must be built on the worker thread.
     */
    public ScreenRecorderHandler(ScreenRecorderThread thread) {
        threadRef = new WeakReference<>(thread);
    }

    // the 64-bit frame time is carried as two ints (high and low word)
    public void postFrame(long timeNs) {
        sendMessage(obtainMessage(MSG_FRAME, (int) (timeNs >> 32), (int) timeNs));
    }

    public void postRecording(boolean enabled) {
        sendMessage(obtainMessage(MSG_RECORDING, enabled ? 1 : 0, 0));
    }

    public void postStop() {
        sendMessage(obtainMessage(MSG_STOP));
    }

    public void postFinish() {
        sendMessage(obtainMessage(MSG_FINISH));
    }

    public void postPaused(boolean paused) {
        sendMessage(obtainMessage(MSG_PAUSE, paused ? 1 : 0, 0));
    }

    @Override
    public void handleMessage(Message msg) {
        int what = msg.what;

        ScreenRecorderThread rt = threadRef.get();
        if (rt == null) {
            Assertions.reportError("ScreenRecorderHandler: weak ref to ScreenRecorderThread is null");
            return;
        }

        switch (what) {
            case MSG_FRAME:
                // The low word is masked to undo sign extension. For example, if arg2 is -1
                // (0xFFFFFFFF), the cast alone would give -1L and overwrite the high word. The
                // mask keeps 0x00000000FFFFFFFF.
                rt.renderFrame((((long) msg.arg1) << 32) |
                        (((long) msg.arg2) & 0xffffffffL));
                break;
            case MSG_RECORDING:
                rt.setRecording(msg.arg1 != 0);
                break;
            case MSG_STOP:
                // MSG_STOP calls release, while MSG_FINISH below calls shutdown. They are separate
                // messages for separate methods.
                rt.release();
                break;
            case MSG_FINISH:
                rt.shutdown();
                break;
            case MSG_PAUSE:
                rt.setPaused(msg.arg1 != 0);
                break;
            case MSG_RECORD_METHOD:
                rt.setRecordMethod(msg.arg1);
                break;
            case MSG_SURFACE_CHANGED:
                rt.onSurfaceChanged(msg.arg1, msg.arg2);
                break;
            default:
                throw new RuntimeException("unknown message " + what);
        }
    }

    private static final int MSG_FRAME = 2;
    private static final int MSG_RECORDING = 3;
    private static final int MSG_STOP = 0;
    private static final int MSG_PAUSE = 4;
    private static final int MSG_RECORD_METHOD = 5;
    private static final int MSG_SURFACE_CHANGED = 1;
    private static final int MSG_FINISH = 6;
}

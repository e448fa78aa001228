/*
 * One background looper thread serves as a general task queue and as the source of display frame
 * callbacks. startFrameCapture and stopFrameCapture run on this thread, so the Choreographer used
 * is the one bound to its looper. While capture is on, a FrameForwarder re-registers itself on
 * every frame and passes each frame time to all registered listeners.
 */
package io.repro.android;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.Choreographer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

final class TaskExecutor extends HandlerThread {

    /**
     * Created and started during class initialization, so the thread is already running when
     * getInstance first returns.
     */
    private static TaskExecutor instance = new TaskExecutor();
    private FrameForwarder frameCallback = null;

    private final List<FrameListener> listeners = new ArrayList<>();

    static TaskExecutor getInstance() {
        return instance;
    }

    private TaskExecutor() {
        super("io.repro.android.ReproThread");

        start();
    }

    /**
     * Listeners are copied under the lock and then called outside it. A listener can therefore add
     * or remove listeners during dispatch without a concurrent modification, and the change
     * applies from the next frame.
     */
    private void dispatchFrame(long frameTimeNanos) {
        final List<FrameListener> copied;
        synchronized (listeners) {
            copied = new ArrayList<>(listeners);
        }
        for (FrameListener listener : copied) {
            listener.onFrame(frameTimeNanos);
        }
    }

    interface FrameListener {
        void onFrame(long timestampNs);
    }

    /**
     * Duplicates are ignored, so a listener is called once per frame no matter how often it is
     * added.
     */
    void addListener(FrameListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    void removeListener(FrameListener listener) {
        synchronized (listeners) {
            if (listeners.contains(listener)) {
                listeners.remove(listener);
            }
        }
    }

    /**
     * HandlerThread.getLooper returns null only for a thread that is not alive. In that case the
     * task is reported as an error and dropped.
     */
    void post(Runnable runnable) {
        Looper looper = getLooper();
        if (looper == null) {
            Assertions.reportError("ReproThread is not yet started or is not alive.");
        } else {
            Handler h = new Handler(looper);
            h.post(runnable);
        }
    }

    void postDelayed(Runnable runnable, long delayMillis) {
        Looper looper = getLooper();
        if (looper == null) {
            Assertions.reportError("ReproThread is not yet started or is not alive.");
        } else {
            Handler h = new Handler(looper);
            h.postDelayed(runnable, delayMillis);
        }
    }

    @TargetApi(16)
    void startFrameCapture() {
        post(new Runnable() {
            public void run() {
                if (Build.VERSION_CODES.JELLY_BEAN <= Build.VERSION.SDK_INT) {
                    if (Choreographer.getInstance() == null) return;
                    // frameCallback is touched only on this thread. The null check keeps a second
                    // start from adding a second self-reposting chain, which would deliver each
                    // frame twice.
                    if (frameCallback == null) {
                        frameCallback = new FrameForwarder(TaskExecutor.this);
                        Choreographer.getInstance().postFrameCallback(frameCallback);
                        Logger.logVerbose("start frame capturing");
                    }
                }
            }
        });
    }

    @TargetApi(16)
    void stopFrameCapture() {
        post(new Runnable() {
            public void run() {
                if (Build.VERSION_CODES.JELLY_BEAN <= Build.VERSION.SDK_INT) {
                    if (Choreographer.getInstance() == null) return;
                    if (frameCallback != null) {
                        // doFrame re-posts before it dispatches, so removing the pending callback
                        // here breaks the chain. Clearing the field lets startFrameCapture create
                        // a new one.
                        Choreographer.getInstance().removeFrameCallback(frameCallback);
                        frameCallback = null;
                        Logger.logVerbose("stop frame capturing");
                    }
                }
            }
        });
    }

    @TargetApi(16)
    public static class FrameForwarder implements Choreographer.FrameCallback {

        private WeakReference<TaskExecutor> threadRef;

        FrameForwarder(TaskExecutor tex) {
            threadRef = new WeakReference<>(tex);
        }

        @Override
        public void doFrame(long frameTimeNs) {
            TaskExecutor tex = threadRef.get();
            if (tex == null) {
                Assertions.reportError("ReproThread should not be null");
                return;
            }
            // A Choreographer frame callback runs only once, so re-posting at the top keeps frames
            // coming even if a listener throws during dispatch.
            Choreographer.getInstance().postFrameCallback(this);
            tex.dispatchFrame(frameTimeNs);
        }
    }
}

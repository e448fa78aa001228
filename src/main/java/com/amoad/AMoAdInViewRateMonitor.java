/*
 * Keeps one visibility monitor per view. While the monitor has at least one listener, it polls
 * every 500 ms on the main looper and reports the visible rate and visible rectangle to each
 * listener. The first listener added starts the polling loop and removing the last one stops it.
 * The loop also stops on its own once the view has been garbage-collected.
 */
package com.amoad;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.annotation.NonNull;

import com.amoad.common.ListenerPool;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

public final class AMoAdInViewRateMonitor {

    public static final double VIMP_PIXEL_REQUIREMENTS = 0.5d;
    public static final long MONITORING_INTERVAL = TimeUnit.MILLISECONDS.toMillis(500);
    public static final long VIMP_TIME_REQUIREMENTS = TimeUnit.SECONDS.toMillis(1);

    /**
     * A WeakHashMap, so a monitor held in this map does not keep its view alive; the monitor also
     * refers to the view only weakly.
     */
    private static Map<View, AMoAdInViewRateMonitor> sMonitorsForView = new WeakHashMap<>();

    /**
     * Returns the same monitor for repeated calls with one view, so all listeners for that view
     * share one polling loop.
     */
    public static AMoAdInViewRateMonitor sharedInstanceForView(View view) {
        AMoAdInViewRateMonitor monitor = sMonitorsForView.get(view);
        if (monitor == null) {
            monitor = new AMoAdInViewRateMonitor(view);
            sMonitorsForView.put(view, monitor);
        }
        return monitor;
    }

    private Handler mHandler;
    private WeakReference<View> mTargetView;
    private ListenerPool<Listener> mListeners;

    private AMoAdInViewRateMonitor(View targetView) {
        mTargetView = new WeakReference<>(targetView);
        mListeners = new ListenerPool<>();
    }

    public void addListener(@NonNull Listener listener) {
        // Polling starts only when an add succeeds and leaves exactly one listener; later
        // listeners join the loop that is already running.
        if (mListeners.add(listener)) {
            if (mListeners.size() == 1) {
                startMonitoring();
            }
        }
    }

    public void removeListener(@NonNull Listener listener) {
        if (mListeners.remove(listener)) {
            if (mListeners.size() == 0) {
                stopMonitoring();
            }
        }
    }

    private void startMonitoring() {
        // Cancels any earlier loop first, so two runnables never poll at the same time.
        stopMonitoring();
        mHandler = new Handler(Looper.getMainLooper());
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                final View v = mTargetView.get();
                if (v == null) {
                    stopMonitoring();
                    return;
                }

                final float rate = AMoAdUtils.calcInViewRate(v);
                final Rect rect = new Rect();
                // When nothing of the view is visible, the rectangle stays empty (all zeros)
                // instead of being measured.
                if (rate > 0) {
                    AMoAdUtils.getLocalVisibleRect(v, rect);
                }
                mListeners.enumerateWithHandler(new ListenerPool.Handler<Listener>() {

                    @Override
                    public void handle(Listener listener) {
                        listener.didUpdateVisibility(v, rect, rate);
                    }

                });

                // A listener may remove itself during the callback and stop monitoring, which
                // nulls mHandler; this check keeps the runnable from posting itself again after
                // that.
                if (mHandler != null) {
                    mHandler.postDelayed(this, MONITORING_INTERVAL);
                }
            }

        }, MONITORING_INTERVAL);
    }

    private void stopMonitoring() {
        if (mHandler != null) {
            // Passing null removes every pending callback, including the self-reposting runnable.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
    }

    public interface Listener {

        void didUpdateVisibility(View view, Rect visibleRect, float visibleRate);

    }

}

package io.repro.android;

import android.app.Activity;
import android.view.View;
import android.view.ViewTreeObserver;

import io.repro.android.util.RootViews;

import java.lang.ref.WeakReference;

/**
 * Tells its callback whenever a view of the activity's window scrolls.
 */
final class ScrollMonitor implements ViewTreeObserver.OnScrollChangedListener {

    interface ScrollCallback {
        void onScroll();
    }

    private final WeakReference<Activity> activityRef;
    private final ScrollCallback callback;
    private ViewTreeObserver observer;

    ScrollMonitor(Activity activity, ScrollCallback callback) {
        this.activityRef = new WeakReference<>(activity);
        this.callback = callback;
    }

    /**
     * Does nothing while the activity has no window yet; isListening then stays false.
     */
    synchronized void startListening() {
        if (isListening()) {
            return;
        }
        View root = RootViews.getRootView(activityRef.get());
        if (root != null && root.getViewTreeObserver().isAlive()) {
            observer = root.getViewTreeObserver();
            observer.addOnScrollChangedListener(this);
        }
    }

    synchronized void stopListening() {
        if (observer != null && observer.isAlive()) {
            observer.removeOnScrollChangedListener(this);
        }
        observer = null;
    }

    synchronized boolean isListening() {
        return observer != null && observer.isAlive();
    }

    @Override
    public void onScrollChanged() {
        callback.onScroll();
    }
}

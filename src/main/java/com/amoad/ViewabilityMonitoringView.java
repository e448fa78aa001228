/*
 * A view laid out as 1x1 that, while attached, listens to the in-view-rate monitor of its parent.
 * It counts consecutive updates whose rate meets the required ratio. Once the counted time reaches
 * the required duration, it posts onCompleted and stops listening. Every detach posts onAborted
 * and stops listening, even after a completion.
 */
package com.amoad;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

public class ViewabilityMonitoringView extends View implements AMoAdInViewRateMonitor.Listener {

    public static final String TAG = ViewabilityMonitoringView.class.getSimpleName();

    private final Listener mListener;

    private final double mRequiredViewableRatio;

    private final long mRequiredDurationMillis;

    private AMoAdInViewRateMonitor mInViewRateMonitor;

    /**
     * Number of consecutive updates at or above the required ratio.
     */
    private int mInViewCount;

    ViewabilityMonitoringView(Context context, double requiredViewableRatio, long requiredDurationMillis, Listener listener) {
        super(context);

        mRequiredViewableRatio = requiredViewableRatio;
        mRequiredDurationMillis = requiredDurationMillis;
        mListener = listener;

        setClickable(false);

        // 1x1 のサイズで配置する
        setLayoutParams(new ViewGroup.LayoutParams(1, 1));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        startTracking();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        post(new Runnable() {
            public void run() {
                mListener.onAborted(ViewabilityMonitoringView.this);
            }
        });

        stopTracking();
    }

    private void startTracking() {
        // With a parent that is not a View, nothing is tracked, so neither completion nor reset
        // ever happens.
        if (getParent() instanceof View) {
            mInViewRateMonitor = AMoAdInViewRateMonitor.sharedInstanceForView((View) getParent());
            mInViewRateMonitor.addListener(this);
        }
    }

    private void stopTracking() {
        // The field is cleared before removal so a second call, such as on detach after
        // completion, does nothing.
        AMoAdInViewRateMonitor inViewRateMonitor = mInViewRateMonitor;
        mInViewRateMonitor = null;

        if (inViewRateMonitor != null) {
            inViewRateMonitor.removeListener(this);
        }
    }

    public void didUpdateVisibility(View view, Rect rect, float inViewRate) {
        // Any update below the ratio restarts the count.
        if (inViewRate < mRequiredViewableRatio) {
            mInViewCount = 0;
        } else {
            // The post-increment makes the first qualifying update count as 0 ms. With a required
            // duration of 0, completion happens on that first update. Otherwise it needs one more
            // update than the duration divided by MONITORING_INTERVAL, rounded up.
            long inViewDuration = (mInViewCount++) * AMoAdInViewRateMonitor.MONITORING_INTERVAL;
            if (inViewDuration >= mRequiredDurationMillis) {
                post(new Runnable() {
                    public void run() {
                        mListener.onCompleted(ViewabilityMonitoringView.this);
                    }
                });
                // Stopping prevents repeated onCompleted calls. The count is not reset.
                stopTracking();
            }
        }
    }

    public interface Listener {
        void onCompleted(ViewabilityMonitoringView view);
        void onAborted(ViewabilityMonitoringView view);
    }

}

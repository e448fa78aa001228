package com.amoad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** In-view rate (visible share of a view's area, polled every 500 ms) and the viewability timing. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ViewabilityTest {

    private FrameLayout screen;
    private FrameLayout target;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().visible().get();
        screen = new FrameLayout(activity);
        target = new FrameLayout(activity);
        screen.addView(target, new FrameLayout.LayoutParams(100, 100));
        activity.setContentView(screen);
        // Robolectric leaves the shown activity's window "not visible to the user": make it so
        screen.getViewRootImpl().dispatchAppVisibility(true);
        tick(0);
    }

    private static void tick(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void reportsVisibleShareEveryInterval() {
        final List<Float> rates = new ArrayList<>();
        AMoAdInViewRateMonitor.Listener listener = new AMoAdInViewRateMonitor.Listener() {
            public void didUpdateVisibility(View view, Rect rect, float rate) {
                rates.add(rate);
            }
        };
        AMoAdInViewRateMonitor monitor = AMoAdInViewRateMonitor.sharedInstanceForView(target);
        monitor.addListener(listener);
        tick(499);
        assertTrue(rates.isEmpty());
        tick(1);
        screen.scrollTo(0, 75);      // a quarter left in view
        tick(500);
        screen.scrollTo(0, 100);     // out of view
        tick(500);
        screen.scrollTo(0, 0);
        target.setVisibility(View.INVISIBLE);
        tick(500);
        monitor.removeListener(listener);
        tick(1000);
        assertEquals(List.of(1f, .25f, 0f, 0f), rates);
    }

    @Test
    public void completesAfterOneSecondInViewInARow() {
        final List<String> events = new ArrayList<>();
        ViewabilityMonitoringView view = new ViewabilityMonitoringView(target.getContext(), .5, 1000,
                new ViewabilityMonitoringView.Listener() {
                    public void onCompleted(ViewabilityMonitoringView v) {
                        events.add("completed");
                    }

                    public void onAborted(ViewabilityMonitoringView v) {
                        events.add("aborted");
                    }
                });
        target.addView(view);
        tick(1000);                  // two ticks in view: 500 ms counted
        screen.scrollTo(0, 60);      // 40 % in view: the count starts again
        tick(500);
        screen.scrollTo(0, 50);      // 50 % counts as in view
        tick(1000);
        assertTrue(events.isEmpty());
        tick(500);                   // third tick in a row
        assertEquals(List.of("completed"), events);
        tick(2000);
        target.removeView(view);
        tick(0);
        assertEquals(List.of("completed", "aborted"), events);
    }
}

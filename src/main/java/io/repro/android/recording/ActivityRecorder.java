package io.repro.android.recording;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;

import io.repro.android.util.RootViews;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Covers the views of an activity whose pixels drawing the view tree does not give (surfaces such
 * as video and GL views), so that the frame shows a plain area instead of stale or empty pixels.
 */
public final class ActivityRecorder {

    private static final List<Class<?>> SURFACE_VIEWS =
            new ArrayList<Class<?>>(Arrays.asList(SurfaceView.class, TextureView.class));
    private static final Set<ActivityRecorder> recorders =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<ActivityRecorder, Boolean>()));

    private final ViewRects rects = new ViewRects();

    public ActivityRecorder() {
        recorders.add(this);
    }

    /**
     * Forgets what was found in the activity's views, so that a destroyed activity is not held.
     */
    public static void onActivityDestroyed(Activity activity) {
        View root = RootViews.getRootView(activity);
        synchronized (recorders) {
            for (ActivityRecorder recorder : recorders) {
                synchronized (recorder.rects) {
                    if (recorder.rects.isOf(root)) {
                        recorder.rects.clear();
                    }
                }
            }
        }
    }

    public void record(View rootView, boolean redraw) {
        synchronized (rects) {
            rects.collect(rootView, SURFACE_VIEWS, redraw);
        }
    }

    public void draw(Canvas canvas, Paint paint) {
        synchronized (rects) {
            rects.draw(canvas, paint);
        }
    }
}

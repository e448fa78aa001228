package io.repro.android.recording;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Covers the views of an activity whose pixels drawing the view tree does not give (surfaces such
 * as video and GL views), so that the frame shows a plain area instead of stale or empty pixels.
 */
public final class ActivityRecorder {

    private static final List<Class<?>> SURFACE_VIEWS =
            new ArrayList<Class<?>>(Arrays.asList(SurfaceView.class, TextureView.class));

    private final ViewRects rects = new ViewRects();

    /**
     * Nothing to forget: the rects hold their root view weakly.
     */
    public static void onActivityDestroyed(Activity activity) {
    }

    public void record(View rootView, boolean redraw) {
        rects.collect(rootView, SURFACE_VIEWS, redraw);
    }

    public void draw(Canvas canvas, Paint paint) {
        rects.draw(canvas, paint);
    }
}

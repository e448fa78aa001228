package io.repro.android.recording;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.util.ArrayList;

/**
 * Covers the views of the classes the config names as sensitive_views.
 */
public final class SensitiveMasker {

    private final ViewRects rects = new ViewRects();

    public void mask(View rootView, ArrayList<Class<?>> sensitiveViews, boolean redraw) {
        rects.collect(rootView, sensitiveViews, redraw);
    }

    public void draw(Canvas canvas, Paint paint) {
        rects.draw(canvas, paint);
    }
}

package io.repro.android.recording;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The rects, in root view coordinates, of the views under a root that belong to given classes.
 * They are found again when the root changes or a redraw is asked for (after a scroll), else the
 * last ones are kept. Callers hold ScreenCapture's bitmapLock.
 */
class ViewRects {

    private WeakReference<View> root = new WeakReference<>(null);
    private final List<Rect> rects = new ArrayList<>();

    void collect(View rootView, List<Class<?>> classes, boolean redraw) {
        if (!redraw && root.get() == rootView) {
            return;
        }
        root = new WeakReference<>(rootView);
        rects.clear();
        if (classes == null || classes.isEmpty()) {
            return;
        }
        int[] origin = new int[2];
        rootView.getLocationInWindow(origin);
        find(rootView, classes, origin);
    }

    private void find(View view, List<Class<?>> classes, int[] origin) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        for (Class<?> c : classes) {
            if (c.isInstance(view)) {
                int[] location = new int[2];
                view.getLocationInWindow(location);
                int left = location[0] - origin[0];
                int top = location[1] - origin[1];
                rects.add(new Rect(left, top, left + view.getWidth(), top + view.getHeight()));
                return;
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                find(group.getChildAt(i), classes, origin);
            }
        }
    }

    void draw(Canvas canvas, Paint paint) {
        for (Rect rect : rects) {
            canvas.drawRect(rect, paint);
        }
    }
}

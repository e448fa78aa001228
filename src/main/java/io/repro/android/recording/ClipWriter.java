package io.repro.android.recording;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the web page elements to cover (masks come and go through repro:// links) and draws them
 * on the frames at their place on screen.
 */
public final class ClipWriter {

    private static final List<MaskedElement> masks = new ArrayList<>();

    private final List<Rect> rects = new ArrayList<>();

    public static MaskedElement createMask(String key, WebView webView, Rect rect, boolean fixed) {
        MaskedElement mask = new MaskedElement(key, webView, rect, fixed);
        synchronized (masks) {
            masks.add(mask);
        }
        return mask;
    }

    public static MaskedElement findMask(String key) {
        synchronized (masks) {
            for (MaskedElement mask : masks) {
                if (mask.key.equals(key)) {
                    return mask;
                }
            }
        }
        return null;
    }

    public static void removeMask(MaskedElement mask) {
        synchronized (masks) {
            masks.remove(mask);
        }
    }

    /**
     * Places the masks of the WebViews shown under rootView: CSS pixels scaled by density and the
     * page zoom, moved by the WebView's place and, for elements that scroll with the page, by its
     * scroll.
     */
    public void write(View rootView, float density, float webScale, boolean redraw) {
        int[] origin = new int[2];
        rootView.getLocationInWindow(origin);
        float scale = density * webScale;
        rects.clear();
        synchronized (masks) {
            for (MaskedElement mask : masks) {
                WebView webView = mask.webView.get();
                if (webView == null || !webView.isShown() || webView.getRootView() != rootView.getRootView()) {
                    continue;
                }
                int[] location = new int[2];
                webView.getLocationInWindow(location);
                float left = location[0] - origin[0] + mask.rect.left * scale - (mask.fixed ? 0 : webView.getScrollX());
                float top = location[1] - origin[1] + mask.rect.top * scale - (mask.fixed ? 0 : webView.getScrollY());
                rects.add(new Rect(Math.round(left), Math.round(top),
                        Math.round(left + mask.rect.width() * scale), Math.round(top + mask.rect.height() * scale)));
            }
        }
    }

    public void write(Canvas canvas, Paint paint) {
        for (Rect rect : rects) {
            canvas.drawRect(rect, paint);
        }
    }
}

package io.repro.android.recording;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * The last layer drawn on a frame before the WebView masks. Nothing in the app registers content
 * for it, so it leaves the frame as it is.
 */
public final class ContentRenderer {

    public void render(Canvas canvas, Paint paint) {
    }
}

/*
 * Stand-in for AVLoadingIndicatorView's BallSpinFadeLoaderIndicator (com.wang.avi.indicators, not
 * served): eight balls on a circle; the bright one goes round and the others fade behind it.
 */
package com.wang.avi.indicators;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.wang.avi.Indicator;

public class BallSpinFadeLoaderIndicator extends Indicator {
    private static final int BALLS = 8;

    @Override
    protected void draw(Canvas canvas, Paint paint) {
        Rect b = getBounds();
        float size = Math.min(b.width(), b.height());
        float ball = size / 10f;
        float radius = size / 2f - ball;
        int alpha = paint.getAlpha();
        int head = (int) (phase * BALLS) % BALLS;
        for (int i = 0; i < BALLS; i++) {
            double angle = 2 * Math.PI * i / BALLS;
            int behind = (head - i + BALLS) % BALLS;
            paint.setAlpha(alpha * (BALLS - behind) / BALLS);
            float scale = 1f - 0.5f * behind / BALLS;
            canvas.drawCircle(b.exactCenterX() + radius * (float) Math.cos(angle),
                    b.exactCenterY() + radius * (float) Math.sin(angle), ball * scale, paint);
        }
        paint.setAlpha(alpha);
    }
}

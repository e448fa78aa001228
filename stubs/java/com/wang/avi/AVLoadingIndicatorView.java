/*
 * Stand-in for AVLoadingIndicatorView (com.wang.avi, not served): a view that draws its Indicator
 * over its whole area and runs the indicator's animation while the view is shown.
 */
package com.wang.avi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

public class AVLoadingIndicatorView extends View {
    private Indicator indicator;
    private int color = 0xFFFFFFFF;

    public AVLoadingIndicatorView(Context context) {
        super(context);
    }

    public Indicator getIndicator() {
        return indicator;
    }

    public void setIndicator(Indicator d) {
        if (indicator == d) return;
        if (indicator != null) {
            indicator.stop();
            indicator.setCallback(null);
        }
        indicator = d;
        if (d != null) {
            d.setColor(color);
            d.setCallback(this);
            fitIndicator();
            if (isAttachedToWindow() && getVisibility() == VISIBLE) d.start();
        }
        invalidate();
    }

    public void setIndicatorColor(int color) {
        this.color = color;
        if (indicator != null) indicator.setColor(color);
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return who == indicator || super.verifyDrawable(who);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (indicator != null) fitIndicator();
    }

    /** The indicator covers the view inside its padding. */
    private void fitIndicator() {
        indicator.setBounds(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (indicator != null) indicator.draw(canvas);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (indicator != null && getVisibility() == VISIBLE) indicator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (indicator != null) indicator.stop();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (indicator == null) return;
        if (visibility == VISIBLE && isShown()) indicator.start();
        else indicator.stop();
    }
}

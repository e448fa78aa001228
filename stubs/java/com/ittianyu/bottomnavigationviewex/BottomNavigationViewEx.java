/*
 * Stand-in for BottomNavigationViewEx (com.ittianyu.bottomnavigationviewex, not served): material's
 * BottomNavigationView with the two extra calls the app makes, icon size in dp and the switch of
 * the items' shifting animation.
 */
package com.ittianyu.bottomnavigationviewex;

import android.content.Context;
import android.util.TypedValue;

import com.google.android.material.bottomnavigation.BottomNavigationView;

public class BottomNavigationViewEx extends BottomNavigationView {
    public BottomNavigationViewEx(Context context) {
        super(context);
    }

    /** Icons are square here: the larger side, in dp, becomes the icon size. */
    public void setIconSize(float width, float height) {
        float dp = Math.max(width, height);
        setItemIconSize((int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()));
    }

    /** Turns the items' horizontal shifting on selection on or off. */
    public void enableAnimation(boolean enable) {
        setItemHorizontalTranslationEnabled(enable);
    }
}

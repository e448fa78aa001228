package jp.co.cyrevel.man.ga

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.view.ViewManager

import androidx.viewpager.widget.ViewPager

import org.jetbrains.anko.custom.ankoView

/**
 * The home screen's pager: its pages are web pages that scroll sideways themselves, so the pager
 * does not take swipes; the bottom navigation switches the pages.
 */
class HomePager(context: Context) : ViewPager(context) {
    override fun onInterceptTouchEvent(ev: MotionEvent?) = false

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent?) = false
}

inline fun ViewManager.homePager(theme: Int = 0, init: HomePager.() -> Unit): HomePager {
    return ankoView({ HomePager(it) }, theme, init)
}

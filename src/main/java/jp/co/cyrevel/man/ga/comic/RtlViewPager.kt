/*
 * A ViewPager that tells an OnSwipeOutListener about drags past either end and about drags longer
 * than 10 pixels. It watches touches in onInterceptTouchEvent before normal paging runs.
 */
package jp.co.cyrevel.man.ga.comic

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager
import kotlin.math.abs

class RtlViewPager : ViewPager {

    interface OnSwipeOutListener {
        fun onSwipeOutAtFirstPage()
        fun onSwipeOutAtLastPage()
        fun onMove()
    }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    var mStartDragX: Float = 0f
    private var listener: OnSwipeOutListener? = null

    fun setOnSwipeOutListener(listener: OnSwipeOutListener) {
        this.listener = listener
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        val x = ev.x

        when (ev.action) {
            MotionEvent.ACTION_DOWN ->
                mStartDragX = x

            MotionEvent.ACTION_MOVE -> {
                when {
                    // This compares the current x with the ACTION_DOWN position. Dragging right on
                    // item 0 reports onSwipeOutAtLastPage, and dragging left on the final item
                    // reports onSwipeOutAtFirstPage. Both fire on every move event, not once per
                    // gesture.
                    mStartDragX < x && currentItem == 0 ->
                        listener?.onSwipeOutAtLastPage()
                    // With no adapter the last index is -1, so this branch never matches.
                    mStartDragX > x && currentItem == (adapter?.count ?: 0) - 1 ->
                        listener?.onSwipeOutAtFirstPage()
                }
                // Example: a drag starting at 100 that reaches 115 moves 15 pixels and fires
                // onMove, but at 108 it does not.
                if (abs(mStartDragX - x) > 10)
                    listener?.onMove()
            }
        }

        return try {
            super.onInterceptTouchEvent(ev)
        } catch (e: IllegalArgumentException) {
            // An IllegalArgumentException from the base class counts as not intercepting.
            false
        }
    }

}

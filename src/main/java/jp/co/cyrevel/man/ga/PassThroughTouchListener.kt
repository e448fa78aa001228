/*
 * Touch listener that never consumes an event: returning false leaves each touch to the view's
 * normal handling.
 */
package jp.co.cyrevel.man.ga

import android.view.MotionEvent
import android.view.View

object PassThroughTouchListener : View.OnTouchListener {
    override fun onTouch(view: View?, event: MotionEvent?): Boolean {
        return false
    }
}

package jp.co.cyrevel.man.ga

import android.view.MotionEvent
import android.view.View

object MainActivityUICreateViewClosure1x1x1x1x1 : View.OnTouchListener {
    override fun onTouch(view: View?, event: MotionEvent?): Boolean {
        return false
    }
}

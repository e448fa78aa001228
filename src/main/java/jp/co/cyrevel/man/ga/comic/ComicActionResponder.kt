/*
 * Callback contract for user actions on comic images: swipes and clicks.
 */
package jp.co.cyrevel.man.ga.comic

import android.view.View

interface ComicActionResponder {
    fun onUserSwipeImage()
    fun onImageClick(v: View)
}

package jp.co.cyrevel.man.ga.comic

import android.content.Context
import android.view.View

import androidx.appcompat.widget.AppCompatSeekBar

/**
 * A seek bar that runs from right to left, as the pages of a right-to-left comic do: progress 0
 * (the first page) sits at the right end. Drawing and touches are mirrored by the RTL direction.
 */
class ReversedSeekBar(context: Context) : AppCompatSeekBar(context) {
    init {
        layoutDirection = View.LAYOUT_DIRECTION_RTL
    }
}

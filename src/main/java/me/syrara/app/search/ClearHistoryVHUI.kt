/*
 * Builds the centred, padded text row that offers to clear the history. It keeps that view so vh()
 * can wrap it in a ClearHistoryViewHolder that points back to this UI.
 */
package me.syrara.app.search

import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.dip
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.textResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalPadding
import org.jetbrains.anko.wrapContent

class ClearHistoryVHUI : AnkoComponent<ViewGroup> {

    /**
     * Assigned only by createView, so vh() must be called after createView or this lateinit access
     * throws.
     */
    lateinit var textView: TextView

    override fun createView(ui: AnkoContext<ViewGroup>): TextView {
        return ui.textView {
            layoutParams = ViewGroup.LayoutParams(matchParent, wrapContent)
            gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
            textResource = R.string.clear_history
            verticalPadding = dip(8)
        }.also {
            textView = it
        }
    }

    fun vh(): ClearHistoryViewHolder {
        // The back-reference lets the holder's bind reach the text view.
        return ClearHistoryViewHolder(textView).also {
            it.ui = this
        }
    }
}

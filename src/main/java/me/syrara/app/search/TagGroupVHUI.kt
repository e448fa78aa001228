/*
 * Builds the layout for one search group: a vertical container holding a title and a wrapping tag
 * group, and keeps references to all three views. createView must run before vh(), because vh()
 * reads the lateinit root and the holder later reaches titleView and tagGroup through this
 * component.
 */
package me.syrara.app.search

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalMargin
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalMargin
import org.jetbrains.anko.wrapContent

class TagGroupVHUI : AnkoComponent<ViewGroup> {

  lateinit var root: View
  lateinit var titleView: TextView
  lateinit var tagGroup: TagGroupView

  override fun createView(ui: AnkoContext<ViewGroup>): LinearLayout = with(ui) {
    linearLayout {
      lparams(matchParent, wrapContent) {
        verticalMargin = dip(8)
      }
      orientation = LinearLayout.VERTICAL

      // The holder that vh() creates wraps this layout as its item view.
      root = this

      titleView = textView {
        id = R.id.title
      }.lparams {
        horizontalMargin = dip(16)
        bottomMargin = dip(16)
      }

      tagGroup = ankoView(::TagGroupView, 0) {
      }.lparams {
        horizontalMargin = dip(16)
      }

    }
  }

  /**
   * The back-reference set here is how the holder's bind reaches titleView and tagGroup.
   */
  fun vh(): TagGroupViewHolder = TagGroupViewHolder(root).apply {
    ui = this@TagGroupVHUI
  }
}

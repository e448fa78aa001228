/*
 * A row-direction flex layout that wraps to new lines and shows a list of strings as styled tag
 * chips, reporting the text of whichever chip is tapped. setTag rebuilds all children, and
 * setOnSelect attaches listeners only to chips that already exist, so it must be called after
 * every setTag.
 */
package me.syrara.app.search

import android.content.Context
import android.widget.TextView
import com.google.android.flexbox.AlignItems
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayout
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.sp
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalPadding
import org.jetbrains.anko.wrapContent

class TagGroupView(context: Context) : FlexboxLayout(context) {

  init {
    flexDirection = FlexDirection.ROW
    flexWrap = FlexWrap.WRAP

    alignItems = AlignItems.CENTER
  }

  fun setTag(tags: List<String>) {
    // Clearing first makes repeated calls replace the chips rather than append, and blank strings
    // are skipped, so ["a", " "] gives one chip.
    removeAllViews()
    tags
            .filterNot { it.isBlank() }
            .map { createTag(it) }
            .forEach { addView(it) }
  }

  fun setOnSelect(block: (String) -> Unit) {
    (0 until childCount)
            .map { getChildAt(it) }
            .filterIsInstance<TextView>()
            .forEach { tv -> tv.setOnClickListener { block(tv.text.toString()) } }
  }

  private fun createTag(tag: String): TextView = AnkoContext.create(context, this).run {
    textView {
      backgroundResource = R.drawable.bg_tag
      textColorResource = R.color.dark_gray
      text = tag

      layoutParams = FlexboxLayout.LayoutParams(wrapContent, wrapContent).apply {
        setMargins(0, 0, dip(12), dip(12))
      }

      // Padding uses sp, so it scales with the font size setting, while the margins use dip.
      verticalPadding = sp(4)
      horizontalPadding = sp(8)
    }
  }
}

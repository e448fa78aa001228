/*
 * Builds one history row in code with Anko: a faded history icon on the left, the word in the
 * middle, and a faded close icon on the right. createView must run before vh(), because vh() wraps
 * the stored root and links the holder back to this builder so bind can reach textView and
 * rightIcon.
 */
package me.syrara.app.search

import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import com.arlib.floatingsearchview.util.Util
import me.syrara.app.support.toColor
import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.alignParentLeft
import org.jetbrains.anko.alignParentRight
import org.jetbrains.anko.centerVertically
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalMargin
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.leftOf
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.rightOf
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalMargin
import org.jetbrains.anko.wrapContent

class HistoryVHUI : AnkoComponent<ViewGroup> {
	lateinit var root: View
	lateinit var textView: TextView
	lateinit var rightIcon: View

	override fun createView(ui: AnkoContext<ViewGroup>): RelativeLayout = with(ui) {
		relativeLayout {
			root = this
			layoutParams = RelativeLayout.LayoutParams(matchParent, wrapContent)
			imageView {
				id = R.id.leftIcon
				imageResource = R.drawable.ic_history_black_24dp
				// An alpha of 0.36 on a black tint gives a muted grey icon; the close icon repeats
				// these settings.
				alpha = 0.36F
				Util.setIconColor(this, "#000000".toColor())
			}.lparams(wrapContent, wrapContent) {
				alignParentLeft()
				centerVertically()
				verticalMargin = dip(8)
				horizontalMargin = dip(16)
			}
			textView {
				id = R.id.word
			}.lparams(wrapContent, wrapContent) {
				// The text sits between the two icons by id; rightIcon is declared further down,
				// but RelativeLayout resolves these rules by id when it lays out the row.
				rightOf(R.id.leftIcon)
				leftOf(R.id.rightIcon)
				centerVertically()
			}.also { textView = it }
			imageView {
				id = R.id.rightIcon
				imageResource = R.drawable.ic_close_white_24dp
				alpha = 0.36F
				Util.setIconColor(this, "#000000".toColor())
			}.lparams(wrapContent, wrapContent) {
				alignParentRight()
				centerVertically()
				verticalMargin = dip(8)
				horizontalMargin = dip(16)
			}.also { rightIcon = it }
		}
	}

	/**
	 * Calling this before createView fails, since root is still uninitialised.
	 */
	fun vh()= HistoryViewHolder(root)
			.also { it.ui = this }
}

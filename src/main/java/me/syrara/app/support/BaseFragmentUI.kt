/*
 * Builds a fragment's base view tree in code: a RelativeLayout root holding an app bar with a
 * toolbar, a white loading overlay with a spinner, and a content FrameLayout below the app bar.
 * createView assigns each lateinit field to the view it creates, so those fields can be read only
 * after createView has run, and reading them earlier throws. The fragment or a subclass then fills
 * container and toggles the visibility of loading, titleView and logoView.
 */
package me.syrara.app.support

import android.animation.LayoutTransition
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.google.android.material.appbar.AppBarLayout
import com.wang.avi.AVLoadingIndicatorView
import com.wang.avi.indicators.BallSpinFadeLoaderIndicator
import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.appcompat.v7.toolbar
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.below
import org.jetbrains.anko.centerInParent
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.design.appBarLayout
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.sameBottom
import org.jetbrains.anko.sameLeft
import org.jetbrains.anko.sameRight
import org.jetbrains.anko.sameTop
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent

open class BaseFragmentUI : AnkoComponent<AbstractFragment> {
  /**
   * Starts visible and covers the content area until something hides it.
   */
  lateinit var loading: View
  lateinit var container: ViewGroup
  lateinit var toolbar: Toolbar
  lateinit var appBar: AppBarLayout
  lateinit var titleView: TextView
  lateinit var logoView: ImageView

  override fun createView(ui: AnkoContext<AbstractFragment>): View = with(ui) {
    relativeLayout {
      id = R.id.rootView
      // Animates visibility changes of the children, so hiding the loading overlay fades instead
      // of jumping.
      layoutTransition = LayoutTransition()

      appBar = appBarLayout {
        orientation = LinearLayout.VERTICAL
        layoutTransition = LayoutTransition()
        id = R.id.appBar

        toolbar = toolbar {
          id = R.id.toolbar

          // Title and logo are both centered in this one layout and both start INVISIBLE, so they
          // overlap. INVISIBLE still reserves their size when the layout is measured.
          relativeLayout {
            titleView = textView {
              id = R.id.textTitle
              textSize = 20f
              textColorResource = android.R.color.white
              visibility = View.INVISIBLE
            }.lparams(width = wrapContent, height = wrapContent) {
              centerInParent()
            }

            logoView = imageView {
              id = R.id.logoImage
              imageResource = R.drawable.ic_holizontal
              visibility = View.INVISIBLE
            }.lparams(width = dip(112), height = dip(40)) {
              centerInParent()
            }
          }.lparams(width = wrapContent, height = matchParent) {
            gravity = Gravity.CENTER
          }
        }.lparams(width = matchParent, height = matchParent) {
          // SCROLL lets the toolbar scroll off with the content, and ENTER_ALWAYS brings it back
          // on any reverse scroll.
          scrollFlags = AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or
              AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS
        }
      }.lparams(width = matchParent, height = attrAsDimen(R.attr.actionBarSize))

      loading = relativeLayout {
        backgroundResource = android.R.color.white
        visibility = View.VISIBLE

        // A theme of 0 adds no theme wrapper. The spinner color is read from R.color.main using
        // the current theme.
        ankoView({ AVLoadingIndicatorView(it) }, theme = 0) {
          setIndicator(BallSpinFadeLoaderIndicator())
          setIndicatorColor(resources.getColorCompat(R.color.main, context.theme))
        }.lparams(width = dip(56), height = dip(56)) {
          centerInParent()
        }
      }.lparams {
        // Overlay exactly the area of the content container
        sameTop(R.id.contentView)
        sameBottom(R.id.contentView)
        sameLeft(R.id.contentView)
        sameRight(R.id.contentView)
      }

      container = frameLayout {
        id = R.id.contentView
      }.lparams(width = matchParent, height = matchParent) {
        // This view is declared after loading, whose rules point to this id. RelativeLayout
        // resolves id rules at layout time, so the order of the children does not break that
        // reference.
        below(appBar)
      }
    }
  }
}

/*
 * Builds the comic viewer fragment's layout with Anko: a root frame holding an app bar with a
 * toolbar, followed by a content frame. The toolbar centres a title text and a logo image, both
 * made invisible at first. The content frame begins with a white loading overlay around a spinning
 * indicator. As each key view is created, it is stored in a property of this object.
 */
package jp.co.cyrevel.man.ga.comic

import android.animation.LayoutTransition
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout

import com.google.android.material.appbar.AppBarLayout
import com.wang.avi.AVLoadingIndicatorView
import com.wang.avi.indicators.BallSpinFadeLoaderIndicator

import jp.co.cyrevel.man.ga.R

import me.syrara.app.support.AbstractFragment
import me.syrara.app.support.BaseFragmentUI
import me.syrara.app.support.attrAsDimen
import me.syrara.app.support.getColorCompat

import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.appcompat.v7.toolbar
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.design.appBarLayout
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent

class ComicViewerUI : BaseFragmentUI() {
    override fun createView(ui: AnkoContext<AbstractFragment>) = with(ui) {
        frameLayout {
            id = R.id.rootView
            // Animates additions, removals and visibility changes of this frame's direct children.
            layoutTransition = LayoutTransition()
            appBarLayout {
                orientation = LinearLayout.VERTICAL
                // Animates changes among the app bar's own direct children.
                layoutTransition = LayoutTransition()
                id = R.id.appBar
                toolbar {
                    id = R.id.toolbar
                    relativeLayout {
                        textView {
                            id = R.id.textTitle
                            textSize = 20f
                            textColorResource = android.R.color.white
                            // The title and logo share the centre of the same relative layout, so
                            // they overlap if both are made visible.
                            visibility = View.INVISIBLE
                        }.lparams(width = wrapContent, height = wrapContent) {
                            addRule(RelativeLayout.CENTER_IN_PARENT)
                        }.apply { this@ComicViewerUI.titleView = this }
                        imageView {
                            id = R.id.logoImage
                            imageResource = R.drawable.ic_holizontal
                            visibility = View.INVISIBLE
                        }.lparams(width = dip(112), height = dip(40)) {
                            addRule(RelativeLayout.CENTER_IN_PARENT)
                        }.apply { this@ComicViewerUI.logoView = this }
                    }.lparams(width = wrapContent, height = matchParent) {
                        // Centres the wrap-width container inside the toolbar.
                        gravity = Gravity.CENTER
                    }
                }.apply {
                    // Replaces the toolbar's params with AppBarLayout params so the scroll and
                    // enter-always flags can be attached.
                    layoutParams = AppBarLayout.LayoutParams(matchParent, matchParent).apply {
                        scrollFlags = AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS
                    }
                }.apply { this@ComicViewerUI.toolbar = this }

            }.apply {
                // The app bar's height is taken from the theme's actionBarSize attribute.
                this.layoutParams = FrameLayout.LayoutParams(matchParent, ui.attrAsDimen(R.attr.actionBarSize))
            }.apply { this@ComicViewerUI.appBar = this }

            // This frame is added after the app bar and fills the root, so it is drawn above the
            // app bar wherever the two overlap.
            frameLayout {
                id = R.id.contentView
                this@ComicViewerUI.container = this
                relativeLayout {
                    // The overlay starts visible and fills the content frame, covering anything
                    // placed under it until it is hidden.
                    visibility = View.VISIBLE
                    backgroundResource = android.R.color.white
                    // Passing theme 0 wraps the indicator's context in no extra theme.
                    ankoView({ AVLoadingIndicatorView(it) }, theme = 0) {
                        indicator = BallSpinFadeLoaderIndicator()
                        // The colour R.color.main is resolved against the context's current theme.
                        setIndicatorColor(resources.getColorCompat(R.color.main, context.theme))
                    }.lparams(width = dip(56), height = dip(56)) {
                        addRule(RelativeLayout.CENTER_IN_PARENT)
                    }
                }.lparams(width = matchParent, height = matchParent).apply { this@ComicViewerUI.loading = this }
            }.lparams(width = matchParent, height = matchParent)
        }
    }
}

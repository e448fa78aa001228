/*
 * Builds the main screen with Anko. A full-size ViewPager sits above a bottom navigation bar, and
 * both are covered first by a loading overlay and then by a splash-screen view, all stacked in one
 * RelativeLayout. The navigation bar starts hidden. The overlay shows either a loaded splash
 * image, with a link button when the image has a link, or a default logo with a spinner. loaded()
 * must run after createView, because it reads views that only createView assigns; it shows the
 * navigation bar, removes the overlay and sends Repro calls.
 */
package jp.co.cyrevel.man.ga

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.viewpager.widget.ViewPager

import com.google.android.material.bottomnavigation.LabelVisibilityMode
import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx
import com.wang.avi.AVLoadingIndicatorView
import com.wang.avi.indicators.BallSpinFadeLoaderIndicator

import io.repro.android.Repro

import jp.co.cyrevel.man.ga.lib.AccountMgr
import jp.co.cyrevel.man.ga.lib.bottomNavigationViewEx
import jp.co.cyrevel.man.ga.lib.splashScreen

import me.syrara.app.support.SplashScreen
import me.syrara.app.support.SplashScreenResponse
import me.syrara.app.support.weak
import me.syrara.app.support.getColorCompat
import me.syrara.app.support.getColorStateListCompat

import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.above
import org.jetbrains.anko.alignParentBottom
import org.jetbrains.anko.alignParentEnd
import org.jetbrains.anko.alignParentLeft
import org.jetbrains.anko.alignParentRight
import org.jetbrains.anko.alignParentTop
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.backgroundColorResource
import org.jetbrains.anko.centerInParent
import org.jetbrains.anko.design.coordinatorLayout
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.margin
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalMargin
import org.jetbrains.anko.verticalPadding
import org.jetbrains.anko.wrapContent

import q.rorbin.badgeview.Badge

/**
 * navigation, viewPager and loading are assigned inside createView, so reading any of them before
 * createView has run throws UninitializedPropertyAccessException.
 */
class MainActivityUI : AnkoComponent<MainActivity> {
    lateinit var navigation: BottomNavigationViewEx

    lateinit var viewPager: ViewPager

    /**
     * Holds the overlay built in createView so that loaded() can later detach it from its parent.
     */
    private lateinit var loading: View

    var badge: Badge? by weak()

    var activity: MainActivity? by weak()

    /**
     * Returns early when the overlay has no ViewGroup parent, for example after an earlier call
     * already removed it. A second call therefore neither shows the bar again nor re-sends the
     * Repro calls.
     */
    fun loaded() {
        val parent = (loading.parent as? ViewGroup) ?: return
        navigation.setVisibility(View.VISIBLE)
        parent.removeView(loading)
        // The in-app message needs a non-null activity and is skipped without one, while the track
        // event is sent either way.
        activity?.let { Repro.showInAppMessage(it) }
        Repro.track("【メッセージ用】アプリ起動")
    }

    override fun createView(ui: AnkoContext<MainActivity>): CoordinatorLayout = with(ui) {
        coordinatorLayout {
            relativeLayout {
                // offscreenPageLimit 5 keeps up to five pages on each side of the current page
                // alive instead of destroying them when the user swipes.
                viewPager = homePager {
                    id = R.id.viewPager
                    setOnTouchListener(PassThroughTouchListener)
                    offscreenPageLimit = 5
                }.lparams(matchParent, matchParent) {
                    // RelativeLayout resolves rules by id at layout time, so the pager can refer
                    // to the navigation bar's id before that view is declared.
                    above(R.id.bottomNavigationView)
                }

                navigation = bottomNavigationViewEx {
                    id = R.id.bottomNavigationView
                    // Stays GONE until loaded() makes it visible, so the bar cannot be tapped
                    // while the overlay is up.
                    visibility = View.GONE
                    backgroundColor = resources.getColorCompat(R.color.nav, context.theme)
                    setItemIconTintList(resources.getColorStateListCompat(R.color.color_menu_item, context.theme))
                    setItemTextColor(resources.getColorStateListCompat(R.color.color_menu_item, context.theme))
                    // The menu is chosen once, when the view is built. Comparing with true means a
                    // null hasLogin counts as signed out.
                    inflateMenu(if (AccountMgr.hasLogin == true) R.menu.menu_home_signed_in else R.menu.menu_home_signed_out)
                    setIconSize(24f, 24f)
                    enableAnimation(false)
                    isItemHorizontalTranslationEnabled = false
                    labelVisibilityMode = LabelVisibilityMode.LABEL_VISIBILITY_LABELED
                }.lparams(matchParent, wrapContent) { alignParentBottom() }

                loading = relativeLayout {
                    bringToFront()
                    val image = SplashScreen.loadImage()
                    // view is non-null only when an image was loaded and its metadata has a link;
                    // every other case falls through to the default block below.
                    val view = if (image != null) {
                        val position = image.meta.payload?.buttonPosition
                        val bgColor = image.meta.payload?.background
                        if (bgColor != null) {
                            // Color.parseColor throws IllegalArgumentException for a string it
                            // cannot parse.
                            backgroundColor = Color.parseColor(bgColor)
                        }

                        imageView {
                            id = R.id.logoImage
                            maxWidth = matchParent
                            maxHeight = matchParent

                            image.loadInto(this)
                        }.lparams(wrapContent, wrapContent) { centerInParent() }

                        val link = image.meta.link
                        if (link != null) {
                            textView {
                                // The label falls back to the built-in text when payload or
                                // moreText is missing.
                                text = image.meta.payload?.moreText ?: "詳しい"
                                val moreColor = image.meta.payload?.moreColor
                                // The label is black unless the payload supplies moreColor.
                                textColor = if (image.meta.payload == null || moreColor == null) Color.BLACK else Color.parseColor(moreColor)

                                // The click handler receives the link, the image, this overlay,
                                // the Anko context and this UI object.
                                onClick(handler = OpenSplashLink(link, image, this@relativeLayout, ui, this@MainActivityUI))

                                background = GradientDrawable().apply {
                                    shape = GradientDrawable.RECTANGLE
                                    cornerRadius = 2.0f
                                    setStroke(1, Color.WHITE)
                                    // replaced right after by the drawable itself
                                    backgroundColor = Color.parseColor("#04FFFFFF")
                                }
                            }.lparams {
                                // Picks the button corner: LT is top-left, LB is bottom-left and
                                // RB is bottom-right; null or any other value puts it at the top
                                // end.
                                when (position) {
                                    SplashScreenResponse.Position.LT -> { alignParentLeft(); alignParentTop() }
                                    SplashScreenResponse.Position.LB -> { alignParentLeft(); alignParentBottom() }
                                    SplashScreenResponse.Position.RB -> { alignParentRight(); alignParentBottom() }
                                    else -> { alignParentEnd(); alignParentTop() }
                                }
                                // padding is applied to the surrounding layout
                                horizontalPadding = dip(10)
                                verticalPadding = dip(5)
                                // Adds a 10dp margin on every side between the button and the
                                // overlay's edges.
                                margin = dip(10)
                            }
                        } else null
                    } else null

                    // default splash when there is no image or the image has no link
                    if (view == null) {
                        // The default splash is a cyan background with an 80×94dp logo centred and
                        // a 56dp spinner under it.
                        backgroundColorResource = R.color.strong_cyan
                        imageView {
                            id = R.id.logoImage
                            imageResource = R.drawable.ic_syrara_cat
                        }.lparams(dip(80), dip(94)) {
                            centerInParent()
                        }
                        val indicator = AVLoadingIndicatorView(context)
                        indicator.setIndicator(BallSpinFadeLoaderIndicator())
                        indicator.setIndicatorColor(resources.getColorCompat(android.R.color.white, context.theme))
                        // The spinner is added with explicit RelativeLayout params: it is centred
                        // horizontally, BELOW places it under logoImage, and verticalMargin sets
                        // 32dp on both top and bottom.
                        addView(indicator, RelativeLayout.LayoutParams(dip(56), dip(56)).apply {
                            addRule(RelativeLayout.CENTER_HORIZONTAL)
                            verticalMargin = dip(32)
                            addRule(RelativeLayout.BELOW, R.id.logoImage)
                        })
                    }
                }.lparams(matchParent, matchParent)

                // Added last, so it draws above the overlay. It is given the Anko context and this
                // UI object.
                splashScreen(init = StartChain(ui, this@MainActivityUI))
                    .lparams(matchParent, matchParent)
            }.lparams(matchParent, matchParent)
        }
    }
}

/*
 * Extension builders that let Anko layout code create custom and third-party views inside a
 * ViewManager. The inline builders each hand a constructor lambda to ankoView, which makes the
 * view on a context wrapped with the given theme, runs init on it, and adds it to the parent
 * before returning it. splashScreen does these steps by hand instead. It wraps the context itself,
 * passes init to a SplashScreenPlaceholder.Builder rather than applying it to a finished view,
 * builds the placeholder, then attaches it.
 */
package jp.co.cyrevel.man.ga.lib

import android.widget.RelativeLayout
import com.amoad.AMoAdView
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.google.android.gms.ads.doubleclick.PublisherAdView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx
import jp.co.cyrevel.man.ga.SplashScreenPlaceholder
import jp.co.cyrevel.man.ga.comic.ReversedSeekBar
import jp.co.cyrevel.man.ga.comic.RtlViewPager
import me.syrara.app.webcore.BaseWebView
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.internals.AnkoInternals
import android.view.ViewManager

/**
 * Being inline, init is inlined at the call site, so layout blocks can use non-local returns and
 * pay no lambda allocation.
 */
inline fun ViewManager.bottomNavigationViewEx(theme: Int = 0, init: BottomNavigationViewEx.() -> Unit): BottomNavigationViewEx {
    return ankoView({ BottomNavigationViewEx(it) }, theme, init)
}

inline fun ViewManager.bottomNavigationView(theme: Int = 0, init: BottomNavigationView.() -> Unit): BottomNavigationView {
    return ankoView({ BottomNavigationView(it) }, theme, init)
}

inline fun ViewManager.subsamplingScaleImageView(theme: Int = 0, init: SubsamplingScaleImageView.() -> Unit): SubsamplingScaleImageView {
    return ankoView({ SubsamplingScaleImageView(it) }, theme, init)
}

inline fun ViewManager.skmWebView(theme: Int = 0, init: BaseWebView.() -> Unit): BaseWebView {
    return ankoView({ BaseWebView(it) }, theme, init)
}

inline fun ViewManager.reversedSeekBar(theme: Int = 0, init: ReversedSeekBar.() -> Unit): ReversedSeekBar {
    return ankoView({ ReversedSeekBar(it) }, theme, init)
}

inline fun ViewManager.rtlViewPager(theme: Int = 0, init: RtlViewPager.() -> Unit): RtlViewPager {
    return ankoView({ RtlViewPager(it) }, theme, init)
}

inline fun ViewManager.gadBannerView(theme: Int = 0, init: PublisherAdView.() -> Unit): PublisherAdView {
    return ankoView({ PublisherAdView(it) }, theme, init)
}

inline fun ViewManager.amoadView(theme: Int = 0, init: AMoAdView.() -> Unit): AMoAdView {
    return ankoView({ AMoAdView(it) }, theme, init)
}

/**
 * The placeholder is returned typed as RelativeLayout, so SplashScreenPlaceholder must be a
 * RelativeLayout; the theme only affects the context handed to build.
 */
fun ViewManager.splashScreen(theme: Int = 0, init: SplashScreenPlaceholder.() -> Unit): RelativeLayout {
    val placeholder =
        SplashScreenPlaceholder.Builder()
            .init(init)
            .build(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), theme))
    // The view is added to this parent before returning, just as ankoView does, so callers get a
    // view that is already attached.
    AnkoInternals.addView(this, placeholder)
    return placeholder
}

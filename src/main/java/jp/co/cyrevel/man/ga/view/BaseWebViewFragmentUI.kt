/*
 * Builds a web fragment's layout: a pull-to-refresh container around a vertical column of a top ad
 * container, the web view and a bottom ad container. The web view gets a BaseWebViewClient and the
 * fragment's cache mode, and the created views are exposed through lateinit fields that must not
 * be read before createView runs.
 */
package jp.co.cyrevel.man.ga.view

import android.view.Gravity
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import me.syrara.app.support.unwrap
import me.syrara.app.support.weak
import me.syrara.app.webcore.WebCoreProvider

import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.support.v4.swipeRefreshLayout

class BaseWebViewFragmentUI(fragment: BaseWebViewFragment) : AnkoComponent<BaseWebViewFragment> {

    lateinit var adTop         : ViewGroup
    lateinit var adBottom      : ViewGroup
    lateinit var imageView     : ImageView
    lateinit var webView       : WebCoreProvider
    lateinit var swipeView     : SwipeRefreshLayout

    /**
     * Read through the weak delegate, so it is nullable and each use needs a safe call.
     */
    private val fragment: BaseWebViewFragment? by weak(fragment)

    override fun createView(ui: AnkoContext<BaseWebViewFragment>) = with(ui) {
        frameLayout {
            swipeRefreshLayout {
                swipeView = this
                unwrap(fragment?.activity, fragment) { activity, fragment ->
                    linearLayout {
                        orientation = LinearLayout.VERTICAL
                        adTop = linearLayout {}.lparams(width = wrapContent, height = wrapContent) {
                            gravity = Gravity.CENTER_HORIZONTAL
                        }
                        // Built by hand rather than through the DSL, so it is attached with
                        // AnkoInternals.addView below.
                        webView = WebCoreProvider(
                                AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), 0))
                        webView.client = BaseWebViewClient(webView, activity, fragment)
                        // Skipped when cacheMode is null, the base value, which leaves the web
                        // view's own default.
                        fragment.cacheMode?.let { webView.cacheMode = it }
                        AnkoInternals.addView(this, webView.view)
                        // Weight 1 gives the web view all the height left after both ad containers
                        // wrap their content.
                        webView.view.lparams(width = matchParent) { weight = 1f }
                        adBottom = linearLayout {}.lparams(width = wrapContent, height = wrapContent) {
                            gravity = Gravity.CENTER_HORIZONTAL
                        }
                    }
                }
                // Returns true while a WebView is scrolled below its top, so a pull there scrolls
                // the page instead of refreshing; with any other view type, refresh is always
                // allowed.
                setOnChildScrollUpCallback { _, _ ->
                    webView.view.let { it is WebView && it.scrollY > 0 }
                }
            }.lparams(width = matchParent, height = matchParent)
        }
    }
}

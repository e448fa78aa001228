/*
 * Base for fragments that show a web page whose URL comes from their arguments; the companion
 * builds that argument, tagging the URL with app query parameters, and opens it in CommonActivity.
 */
package jp.co.cyrevel.man.ga.view

import android.content.Context
import android.net.Uri
import android.os.Bundle

import me.syrara.app.support.AbstractFragment
import me.syrara.app.support.FRAGMENT

open abstract class BaseWebViewFragment(id : FRAGMENT) : AbstractFragment(id) {

    open val cacheMode: Int? get() = null

    /**
     * Throws if the fragment has no arguments or ARG_URL is absent.
     */
    open val url : String by lazy { arguments!!["ARG_URL"] as String }

    enum class BannerPosition { TOP, BOTTOM }

    inner class UrlDecisions {
        val bridge by lazy { SchemeBridgeDecision(this@BaseWebViewFragment) }

        val repro by lazy { ReproDecision(this@BaseWebViewFragment) }
    }

    companion object {
        /**
         * The createBundle extras go in first, so any key set by init, ARG_URL included, wins;
         * init must also add ARG_TYPE, which CommonActivity needs to pick the fragment.
         */
        fun start(context: Context?, url: String, init: Bundle.()->Unit) =
                CommonActivity.start(context) {
                    putAll(createBundle(url))
                    init()
                }

        fun createBundle(url: String): Bundle {
            val bundle = Bundle()
            bundle.putString("ARG_URL",
                    Uri.parse(url).buildUpon().addAppQueryParameter().build().toString())
            return bundle
        }
    }
}

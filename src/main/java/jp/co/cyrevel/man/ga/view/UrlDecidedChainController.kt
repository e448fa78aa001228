/*
 * Decides what to do with a URL by wrapping it in a UriChain, adding the context, and running it
 * through a fixed order of steps: the fragment's own hooks first, then the signup, login, logout,
 * payment, viewer and prefix decisions. Each fragment step returns the chain unchanged when the
 * fragment reads as null.
 */
package jp.co.cyrevel.man.ga.view

import android.content.Context
import android.net.Uri
import me.syrara.app.support.weak

/**
 * URL 判定チェインコントローラ
 *
 * @property context [Context]
 * @property fragment [BaseWebViewFragment]
 */
class UrlDecidedChainController(context: Context?, fragment: BaseWebViewFragment?) {
    val context: Context? by weak(context)
    val fragment: BaseWebViewFragment? by weak(fragment)

    /**
     * Chainの実行
     *
     * @param url [Uri]
     */
    operator fun invoke(url: Uri): UriChain {
        return decisionChain(url.buildUpon())
            .with(context)
            .next {
                // A null result from customizeUrlChain leaves the chain as it is; true allows it
                // and false cancels it.
                fragment?.customizeUrlChain(it.url)?.let { customUrlChain ->
                    when (customUrlChain) {
                        true -> it.allow(UriChain.Reason.CustomUrlChain)
                        false -> it.cancel(UriChain.Reason.CustomUrlChain)
                    }
                } ?: it
            }
            .next { fragment?.urlDecisions?.bridge?.toDecision()?.invoke(it) ?: it }
            .next { fragment?.urlDecisions?.repro?.toDecision()?.invoke(it) ?: it }
            .next(signupDecision::invoke)
            .next(loginDecision::invoke)
            .next(logoutDecision::invoke)
            .next(paymentDecision::invoke)
            .next(openBookViewerDecision::invoke)
            .next(openHistoryBookViewerDecision::invoke)
            .next(prefixUrlDecision::invoke)
    }

    /**
     * Each call starts a new chain on a fresh builder made from the URL.
     */
    private fun decisionChain(builder: Uri.Builder): UriChain = UriChain(builder)
}

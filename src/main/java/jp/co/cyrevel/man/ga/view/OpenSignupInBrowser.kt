/*
 * Sends signup URLs to an external browser. A matching URL schedules an ACTION_VIEW intent through
 * runWhenDecide, and the chain is then cancelled with the Signup reason.
 */
package jp.co.cyrevel.man.ga.view

import android.content.Intent
import android.net.Uri
import me.syrara.app.support.URL_SIGNUP

// Signup pages are handed over to an external browser.
internal object OpenSignupInBrowser : (UriChain) -> Unit {
    override fun invoke(uriChain: UriChain) {
        // url stays null unless the whole URL string starts with URL_SIGNUP, so other URLs pass
        // through unchanged.
        val url = uriChain.url.toString().let { it.takeIf { it.startsWith(URL_SIGNUP) } }
        if (url != null) {
            val signupUrl = Uri.parse(url)
            uriChain.runWhenDecide { context ->
                context?.startActivity(Intent(Intent.ACTION_VIEW, signupUrl))
            }
            uriChain.cancel(UriChain.Reason.Signup)
        }
    }
}

/*
 * Rewrites a chain's URL in place so paths on this host gain the "/mobileapp/android" prefix once.
 * A path that already has the prefix, or a null encoded path, is left untouched.
 */
package jp.co.cyrevel.man.ga.view

import me.syrara.app.support.trace

// Rewrites site paths so they point below the "/mobileapp/android" prefix.
internal object AddMobileAppPrefix : (UriChain) -> Unit {
    override fun invoke(uriChain: UriChain) {
        val url = uriChain.url
        url.encodedPath?.let { path ->
            if (url.host == "www.comicreader.example" && !path.startsWith("/mobileapp/android")) {
                // The leading slash is dropped before appending, so "/comics/1" becomes
                // "/mobileapp/android/comics/1".
                val cleanUrl = path.removePrefix("/")
                uriChain.uriBuilder.encodedPath("/mobileapp/android").appendEncodedPath(cleanUrl)
                trace("fixed url: ${uriChain.url}")
            }
        }
    }
}

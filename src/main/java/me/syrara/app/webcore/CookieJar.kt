/*
 * Copies cookies from OkHttp responses into the shared WebView CookieManager, while requests get
 * no cookies back. Cookies therefore flow one way only, from HTTP responses into the WebView.
 */
package me.syrara.app.webcore

import android.webkit.CookieManager
import android.webkit.ValueCallback
import me.syrara.app.support.KVPair
import me.syrara.app.support.SKMCookieJar
import okhttp3.Cookie
import okhttp3.HttpUrl

object CookieJar : SKMCookieJar {
    fun removeAllCookie() {
        // The removal runs asynchronously, and the callback ignores its result.
        CookieManager.getInstance().removeAllCookies(ValueCallback { })
    }

    fun asyncAllCookie(block: (KVPair<String, String>.() -> Unit)? = null) {
    }

    fun init() {
    }

    fun setCookie(url: String, value: String) {
        CookieManager.getInstance().setCookie(url, value)
    }

    override fun saveFromResponse(url: HttpUrl?, cookies: List<Cookie>?) {
        val manager = CookieManager.getInstance()

        cookies?.forEach {
            // The cookie's domain is passed as the URL. Flushing after each cookie writes the
            // store to disk as it goes.
            manager.setCookie(it.domain(), it.toString())
            manager.flush()
        }
    }

    /**
     * A fresh empty list means OkHttp sends no stored cookies with any request.
     */
    override fun loadForRequest(url: HttpUrl) = mutableListOf<Cookie>()

    override val type = SKMCookieJar.Type.Empty
}

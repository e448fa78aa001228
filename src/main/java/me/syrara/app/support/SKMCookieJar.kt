/*
 * Declares how cookies are loaded for a request URL and saved from a response, plus a type of
 * XWalk, WebView or Empty.
 */
package me.syrara.app.support

import okhttp3.Cookie
import okhttp3.HttpUrl

interface SKMCookieJar {

    fun loadForRequest(url: HttpUrl): List<Cookie>

    fun saveFromResponse(url: HttpUrl?, cookies: List<Cookie>?)

    enum class Type {
        XWalk,
        WebView,
        Empty
    }

    val type: Type
}

/*
 * Adapters that turn a WebCoreClient into the platform WebViewClient and WebChromeClient. Each
 * overridden callback forwards to the client and passes the client's provider rather than the raw
 * WebView, so handlers only see the WebCoreProvider wrapper. The page-start, page-finish and
 * progress callbacks run the platform default first and then forward. HTTP auth is answered here
 * directly, and the client never sees it. A new adapter object is built on every call, so
 * WebCoreProvider gets fresh instances each time its client is assigned.
 */
package me.syrara.app.webcore

import android.annotation.TargetApi
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.webkit.HttpAuthHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import me.syrara.app.support.BASIC_AUTH_PASSWORD
import me.syrara.app.support.BASIC_AUTH_USERNAME

fun WebCoreClient.toWebViewClient(): WebViewClient {
    return object : WebViewClient() {
        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            this@toWebViewClient.onPageFinished(provider, url)
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            this@toWebViewClient.onPageStarted(provider, url, favicon)
        }

        override fun onReceivedHttpAuthRequest(
            view: WebView?,
            handler: HttpAuthHandler?,
            host: String?,
            realm: String?
        ) {
            // Only an exact host match gets the fixed credentials. Any other host, including null,
            // falls back to the platform default.
            when (host) {
                "www.webapp.example" -> handler?.proceed(BASIC_AUTH_USERNAME, BASIC_AUTH_PASSWORD)
                else -> super.onReceivedHttpAuthRequest(view, handler, host, realm)
            }
        }

        /**
         * On Android N and later the platform calls this request-based overload. The string
         * overload below serves earlier versions, and both defer the decision to the client.
         */
        @TargetApi(Build.VERSION_CODES.N)
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?) =
            this@toWebViewClient.shouldOverrideUrlLoading(provider, request)

        @Suppress("OverridingDeprecatedMember")
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?) =
            this@toWebViewClient.shouldOverrideUrlLoading(provider, url)

        override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
            this@toWebViewClient.doUpdateVisitedHistory(provider, url, isReload)
        }
    }
}

fun WebCoreClient.toWebChromeClient(): WebChromeClient {
    return object : WebChromeClient() {
        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
            this@toWebChromeClient.onProgressChanged(provider, newProgress)
        }

        /**
         * Returning true tells the WebView that the client has taken the chooser and must
         * eventually call filePathCallback.
         */
        override fun onShowFileChooser(
            webView: WebView?,
            filePathCallback: ValueCallback<Array<Uri>>?,
            fileChooserParams: FileChooserParams?
        ) = this@toWebChromeClient.onShowFileChooser(provider, filePathCallback, fileChooserParams)
    }
}

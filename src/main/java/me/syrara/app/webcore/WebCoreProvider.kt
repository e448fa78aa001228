/*
 * Wraps a BaseWebView behind a small API for navigation, history, cache mode, JavaScript
 * evaluation, touch blocking and disposal. Assigning client installs the Dsl adapters, so WebView
 * events reach the WebCoreClient together with this wrapper. Every call goes straight to the one
 * WebView, and dispose destroys it, so the wrapper should not be used afterwards. The companion
 * offers two shortcuts: one hands out only the view, and the other builds a short-lived instance
 * to wipe caches.
 */
package me.syrara.app.webcore

import android.content.Context
import androidx.annotation.IntDef
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebSettings
import io.reactivex.disposables.Disposable
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

class WebCoreProvider(context: Context) : Disposable {
    /**
     * Although declared lazy, the WebView is created during construction, because the view
     * property reads it at once.
     */
    private val webView by lazy {
        BaseWebView(context)
    }

    val view: View = webView

    // consumes every touch
    private val pauseOnTouchListener =
        View.OnTouchListener { _, _ -> true }
    // lets touches through
    private val restoreOnTouchListener = View.OnTouchListener { _, _ -> false }

    /**
     * Each assignment rebuilds both platform adapters from the new client before storing it.
     */
    var client: WebCoreClient? = null
        set(value) {
            webView.webViewClient = value?.toWebViewClient()
            webView.webChromeClient = value?.toWebChromeClient()
            field = value
        }

    val url: String?
        get() = webView.url

    /**
     * Source-only IntDef that restricts cacheMode to the four WebSettings constants. Lint checks
     * it; nothing enforces it at runtime.
     */
    @Retention(AnnotationRetention.SOURCE)
    @IntDef(
        WebSettings.LOAD_DEFAULT,
        WebSettings.LOAD_CACHE_ELSE_NETWORK,
        WebSettings.LOAD_NO_CACHE,
        WebSettings.LOAD_CACHE_ONLY
    )
    annotation class CacheMode

    @get:CacheMode
    @setparam:CacheMode
    var cacheMode: Int
        get() = webView.settings.cacheMode

        set(value) {
            webView.settings.cacheMode = value
        }

    fun canGoBack() = webView.canGoBack()

    fun goBack() {
        webView.goBack()
    }

    fun loadUrl(url: String) {
        webView.loadUrl(url)
    }

    fun loadUrl(url: String, header: MutableMap<String, String>) {
        webView.loadUrl(url, header)
    }

    fun reload() = webView.reload()

    /**
     * cb runs with the result string that the WebView hands back once the script has finished.
     */
    fun evaluateJavascript(script: String, cb: (String) -> Unit) {
        webView.evaluateJavascript(script, ValueCallback { cb(it) })
    }

    fun clearHistory() {
        webView.clearHistory()
    }

    /**
     * Unlike clearHistory, this also wipes form data and the cache.
     */
    fun clearAllCache() {
        webView.clearHistory()
        webView.clearFormData()
        webView.clearCache(true)
    }

    companion object {
        /**
         * Only the view is returned and the wrapper is dropped, so the caller gets a configured
         * BaseWebView but no way to set a client through this class.
         */
        operator fun invoke(context: Context) = WebCoreProvider(context).view

        /**
         * Builds a throwaway WebView to clear history, form data and the cache, including files on
         * disk, then disposes it.
         */
        inline fun clearAllCache(context: Context) = WebCoreProvider(context).run { clearAllCache(); dispose() }
    }

    override fun isDisposed() = webView.isDisposed()

    override fun dispose() {
        webView.dispose()
    }

    /**
     * Setting this listener replaces any other touch listener on the view.
     */
    fun disableOnTouchEvent() {
        view.setOnTouchListener(pauseOnTouchListener)
    }

    /**
     * A pass-through listener is installed rather than the old one being restored, so a listener
     * set before disableOnTouchEvent stays lost.
     */
    fun enableOnTouchEvent() {
        view.setOnTouchListener(restoreOnTouchListener)
    }
}

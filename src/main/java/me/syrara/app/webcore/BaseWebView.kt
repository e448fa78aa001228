/*
 * A WebView that applies the same setup in every constructor (hardware layer, file access and
 * JavaScript on, zoom off, cache before network) and that is torn down once through the RxJava
 * Disposable contract. dispose blanks the page, detaches the view from its parent, turns
 * JavaScript off and finally destroys it.
 */
package me.syrara.app.webcore

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import io.reactivex.disposables.Disposable
import me.syrara.app.support.printStackTrace

class BaseWebView : WebView, Disposable {
    constructor(context: Context?) : super(context) {
        setLayerType(View.LAYER_TYPE_HARDWARE, null)

        settings.apply {
            allowFileAccess = true
            javaScriptEnabled = true
            setSupportZoom(false)
            // Any cached copy is used, even a stale one, and the network is only reached on a
            // cache miss.
            cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
            builtInZoomControls = false
        }
    }

    constructor(context: Context?, attrs: AttributeSet) : super(context, attrs) {
        setLayerType(View.LAYER_TYPE_HARDWARE, null)

        settings.apply {
            allowFileAccess = true
            javaScriptEnabled = true
            setSupportZoom(false)
            cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
            builtInZoomControls = false
        }
    }

    constructor(context: Context?, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        setLayerType(View.LAYER_TYPE_HARDWARE, null)

        settings.apply {
            allowFileAccess = true
            javaScriptEnabled = true
            setSupportZoom(false)
            cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
            builtInZoomControls = false
        }
    }

    /**
     * Set by dispose and reported by isDisposed, which WebCoreProvider forwards to its own
     * callers.
     */
    private var disposed = false
    override fun isDisposed() = disposed

    override fun dispose() {
        printStackTrace("webview desposed")
        disposed = true
        // Blanking the page and detaching from the parent come before destroy(), because destroy
        // expects a view that is already out of the hierarchy and no longer used.
        loadUrl("about:blank")
        (parent as? ViewGroup)?.removeView(this)
        settings.javaScriptEnabled = false
        destroy()
    }
}
